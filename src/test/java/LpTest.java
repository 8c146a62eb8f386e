/*
 * runs Comb and Weave on small documents and checks what they write. runOn puts the body in
 * doc.xml under a DOCTYPE and hands the file to run. run starts the program in _dir, returns
 * everything it printed and keeps its exit code in _exit. The tests then read the files left in
 * _dir.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

//runs Comb and Weave as a user does: a child java in a folder of its own
public class LpTest {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  private File _dir;
  /**
   * exit code of the last child started by run, so only meaningful after a run call.
   */
  private int _exit;

  @Before
  public void setUp() throws Exception {
    _dir = _tmp.newFolder("run");
  }

  private String runOn(String program, String body) throws Exception {
    // the path is relative to the test's own working directory, so it is made an absolute URI that
    // still resolves from the child's folder.
    String dtd = new File("src/main/dtd/lp.dtd").toURI().toString();
    Files.writeString(new File(_dir, "doc.xml").toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE LP SYSTEM \"" + dtd + "\">\n" + body);
    return run(program, "doc.xml");
  }

  private String run(String program, String... args) throws Exception {
    // same java binary and classpath as the test JVM, so the child finds Comb and Weave.
    ArrayList command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), program));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout, so error messages and stack traces appear in the returned
    // string.
    Process p = new ProcessBuilder(command).directory(_dir).redirectErrorStream(true).start();
    // the output is read to the end before waitFor, so a child with a full pipe cannot block
    // forever.
    String output = new String(p.getInputStream().readAllBytes());
    _exit = p.waitFor();
    return output;
  }

  private String read(String name) throws Exception {
    return Files.readString(new File(_dir, name).toPath());
  }

  @Test
  public void combWritesClassesInterfacesAndFiles() throws Exception {
    // one (weight 1) is expected before two (weight 2) despite document order, inner follows two
    // because it extends two, and imports go to A.prelude after the package line.
    runOn("Comb", "<LP><COPYRIGHT>// (c) us</COPYRIGHT><SECTION>"
	+ "<CLASS NAME=\"A\" PACKAGE=\"p\" ABSTRACT=\"T\" EXTENDS=\"B\" IMPLEMENTS=\"I\"/>"
	+ "<CODE NAME=\"imports\" EXTENDS=\"A.prelude\">import x.Y;\n</CODE>"
	+ "<CODE NAME=\"two\" EXTENDS=\"A\" WEIGHT=\"2\">two\n</CODE>"
	+ "<CODE NAME=\"one\" EXTENDS=\"A\" WEIGHT=\"1\">one\n</CODE>"
	+ "<CODE NAME=\"inner\" EXTENDS=\"two\"><![CDATA[inner<\n]]></CODE>"
	+ "<SUBSECTION><INTERFACE NAME=\"I\" EXTENDS=\"J\"/>"
	+ "<FILE NAME=\"f.txt\">head\n</FILE><CODE NAME=\"tail\" EXTENDS=\"f.txt\">tail\n</CODE></SUBSECTION>"
	+ "</SECTION></LP>");
    String a = read("A.java");
    assertTrue(a, a.startsWith("// (c) us\n"));
    assertTrue(a, a.endsWith("\npackage p;\n\nimport x.Y;\n\npublic abstract class A extends B implements I {\n"
			      + "one\ntwo\ninner<\n\n} //End of class A\n"));
    assertTrue(read("I.java").endsWith("\npublic interface I extends J {\n\n} //End of class I\n"));
    assertEquals("head\ntail\n", read("f.txt"));
  }

  @Test
  public void weaveWritesTheDocumentAsHtml() throws Exception {
    runOn("Weave", "<LP TITLE=\"Doc\"><COPYRIGHT>secret</COPYRIGHT><SECTION TITLE=\"One\">"
	+ "<NARRATIVE><P>see <LINK PATH=\"u.html\">there</LINK></P></NARRATIVE>"
	+ "<CLASS NAME=\"A\" EXTENDS=\"B\" ABSTRACT=\"T\"/><INTERFACE NAME=\"I\" VISIBILITY=\"PRIVATE\"/>"
	+ "<SUBSECTION TITLE=\"Sub\"><CODE NAME=\"c\">a &lt; b</CODE><CODE NAME=\"e\" ELIDE=\"T\">secret</CODE>"
	+ "<FILE NAME=\"f\">x &lt; y</FILE></SUBSECTION>"
	+ "</SECTION><SECTION TITLE=\"Two\"><SUBSECTION TITLE=\"Again\"/></SECTION></LP>");
    String html = read("out.html");
    assertTrue(html, html.contains("<TITLE>Doc</TITLE>\n</HEAD><BODY><H1>Doc</H1>\n<A NAME = \"SECTION1\"></A>\n<H2>1 One</H2>\n"
				   + "<P>\nsee <A HREF = \"u.html\">there</A></P>\n"));
    // a class shows as a stub with "...." and a link to its java file.
    assertTrue(html, html.contains("public abstract class A extends B  {\n    ....\n}</PRE>\n<A HREF = \"A.java\">"));
    assertTrue(html, html.contains("private interface I  {"));
    assertTrue(html, html.contains("<A NAME = \"SECTION1_1\"></A>\n<H3>1.1 Sub</H3>\n<A NAME = \"c\"></A>\n<PRE>a &lt; b</PRE>"
				   + "<A NAME = \"f\"></A>\n<PRE>x &lt; y</PRE>"));
    assertTrue(html, html.contains("<A NAME = \"SECTION2_1\"></A>\n<H3>2.1 Again</H3>\n</BODY></HTML>"));
    assertFalse(html, html.contains("secret"));
  }

  @Test
  public void combReportsBadInput() throws Exception {
    assertTrue(run("Comb").contains("Usage: cmd filename"));
    assertEquals(1, _exit);
    // P is not allowed directly in SECTION.
    assertTrue(runOn("Comb", "<LP><SECTION><P/></SECTION></LP>").contains("** Parsing error, line 3"));
    // a goes to a missing parent and is lost, b has a bad weight yet is still written, ../x
    // escapes the folder, and no/f.txt has no directory.
    String output = runOn("Comb", "<LP><SECTION><CLASS NAME=\"A\"/>"
			+ "<CODE NAME=\"a\" EXTENDS=\"Nope\">lost</CODE><CODE NAME=\"b\" EXTENDS=\"A\" WEIGHT=\"w\">kept</CODE>"
			+ "<FILE NAME=\"../x\">x</FILE><FILE NAME=\"no/f.txt\">f</FILE></SECTION></LP>");
    assertTrue(output, output.contains("Comb: unable to find extended fragment Nope mentioned in fragment a"));
    assertTrue(output, output.contains("Comb: can't parse weight w in fragment b"));
    assertTrue(output, output.contains("Comb: output file ../x lies outside "));
    assertTrue(output, output.contains("FileNotFoundException") && !output.contains("NullPointerException"));
    // b's text still reaches A.java despite its unparsable weight.
    assertTrue(read("A.java").contains("{\nkept\n}"));
    assertFalse(new File(_dir.getParentFile(), "x").exists());
  }

  @Test
  public void weaveReportsBadInput() throws Exception {
    // two arguments get the same usage message and exit code as none.
    assertTrue(run("Weave", "a", "b").contains("Usage: cmd filename"));
    assertEquals(1, _exit);
    // the misspelled TITEL attribute fails validation.
    assertTrue(runOn("Weave", "<LP><SECTION TITEL=\"x\"/></LP>").contains("** Parsing error, line 3"));
  }
}
