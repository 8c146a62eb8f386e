import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//generate html documentation
public class Weave {
    private PrintStream _pos = null;
    private FileOutputStream _fos;
    private Hashtable _classes = new Hashtable();
    private Hashtable _codeFragments = new Hashtable();
    private int _sectionNumber = 1;
    private int _subsectionNumber = 1;

    public static void main(String[] args) {
      if (args.length != 1) {
	System.err.println("Usage: cmd filename");
	System.exit(1);
      }
      try {
	XmlDocument xml =
	  XmlDocument.createXmlDocument(Resolver.createInputSource(new File(args[0])), true);
	xml.getDocumentElement().normalize();
	new Weave(xml);
	System.exit(0);
      }  catch (SAXParseException spe) {
	System.out.println("** Parsing error, line " + spe.getLineNumber() + ", uri " +
			   spe.getSystemId());
	System.out.println("   " + spe.getMessage());
      }  catch (SAXException sxe) {
	Throwable x = sxe.getException();
	((x == null) ? sxe : x).printStackTrace();
      }  catch (Throwable t) {
	t.printStackTrace();
      }
      System.exit(1);
    }



    public Weave(XmlDocument xml) throws IOException {
      Element section;
      Element firstElement;
      try {
	_fos = new FileOutputStream("out.html");
	_pos = new PrintStream(_fos);
      }
      catch (IOException e) {
	System.out.println(e);
	throw e;
      }
      firstElement = xml.getDocumentElement();

      section = (Element)firstElement.getFirstChild();
      outputHeader(firstElement);

      if (section.getTagName().equals("COPYRIGHT")) {
	section = (Element)section.getNextSibling();
      }
      while (section != null) {
	processSection(section);
	section = (Element)section.getNextSibling();
      }
      outputTrailer();
      _pos.close();
    }

  private void processSection(Element section) {
    Element subSection;
    String title = section.getAttribute("TITLE");
    _pos.println("<A NAME = \"SECTION" + _sectionNumber +"\"></A>");
    _pos.println("<H2>" + _sectionNumber + " " + title + "</H2>");
    
    _subsectionNumber = 1;
    subSection = (Element)section.getFirstChild();
    while (subSection != null) {
      if (subSection.getTagName().equals("NARRATIVE")) {
	processNarrative(subSection);
      }
      else if (subSection.getTagName().equals("CODE")) {
	processCode(subSection);
      }
      else if (subSection.getTagName().equals("CLASS")) {
	processClass(subSection);
      }
      else if (subSection.getTagName().equals("INTERFACE")) {
	processInterface(subSection);
      }
      else if (subSection.getTagName().equals("FILE")) {
	processFile(subSection);
      }
      else if (subSection.getTagName().equals("SUBSECTION")) {
	processSubSection(subSection);
      }
      subSection = (Element)subSection.getNextSibling();
    }
    _sectionNumber++;
  }

  private void processSubSection(Element section) {
    Element subSection;
    String title = section.getAttribute("TITLE");
    _pos.println("<A NAME = \"SECTION" + _sectionNumber +"_" + _subsectionNumber +"\"></A>");
    _pos.println("<H3>" + _sectionNumber + "." + _subsectionNumber + " " + title + "</H3>");
    _subsectionNumber++;
    subSection = (Element)section.getFirstChild();
    while (subSection != null) {
      if (subSection.getTagName().equals("NARRATIVE")) {
	processNarrative(subSection);
      }
      else if (subSection.getTagName().equals("CODE")) {
	processCode(subSection);
      }
      else if (subSection.getTagName().equals("CLASS")) {
	processClass(subSection);
      }
      else if (subSection.getTagName().equals("INTERFACE")) {
	processInterface(subSection);
      }
      else if (subSection.getTagName().equals("FILE")) {
	processFile(subSection);
      }
      subSection = (Element)subSection.getNextSibling();
    }
    return;
  }


  private void outputHeader(Element head) {
    _pos.println("<!-- This document generated automatically from the Marius LP system. Please do not edit.-->");
    _pos.println("<HTML><HEAD>");
    String title = head.getAttribute("TITLE");
    _pos.println("<TITLE>" + title + "</TITLE>");
    _pos.println("</HEAD><BODY><H1>" + title + "</H1>");
    return;
  }
  
  private void outputTrailer() {
    _pos.print("</BODY></HTML>");
  }

  private void processNarrative(Element narrative) {
    Element p = (Element)narrative.getFirstChild();
    while (p != null) {
      processP(p);
      p = (Element)p.getNextSibling();
    }
    return;
  }

  private void processP(Element p) {
    Node node = p.getFirstChild();
    _pos.println("<P>");
    while (node != null) {
      if (node instanceof Text) {
	try {
	String data = ((Text)node).getData();
	_pos.print(data);
	}
	catch(Exception e) {
	  System.out.println(e);
	}
      }
      else {
	Element link = (Element)node;
	String path = link.getAttribute("PATH");
	String text = ((Text)link.getFirstChild()).getData();
	_pos.print("<A HREF = \"" + path + "\">" + text + "</A>");
      }
      node = node.getNextSibling();
    }
    _pos.println("</P>");
    return;
  }

  private void processCode(Element code) {
    if (code.getAttribute("ELIDE").equals("F")) {
      CharacterData contents = (Text)code.getFirstChild();
      String name = code.getAttribute("NAME");
      try {
	String con = contents.getData();
	//need to use <a name = "a"> here
	_pos.println("<A NAME = \"" + name +"\"></A>");
	//then the actual code
	_pos.print("<PRE>");
	for (int i = 0; i < con.length(); i++) {
	  char ch = con.charAt(i);
	  if (ch == '<') {
	    _pos.print("&lt;");
	  }
	  else if (ch == '&') {
	    _pos.print("&amp;");
	  }
	  else {
	    _pos.print(ch);
	  }
	}
	_pos.print("</PRE>");
      }
      catch(Exception e) {
	System.out.println(e);
      }
    }
    return;
  }

  private void processFile(Element file) {
    if (file.getAttribute("ELIDE").equals("F")) {
      CharacterData contents = (Text)file.getFirstChild();
      String name = file.getAttribute("NAME");
      try {
	String con = contents.getData();
	//need to use <a name = "a"> here
	_pos.println("<A NAME = \"" + name +"\"></A>");
	//then the actual code
	_pos.print("<PRE>");
	for (int i = 0; i < con.length(); i++) {
	  char ch = con.charAt(i);
	  if (ch == '<') {
	    _pos.print("&lt;");
	  }
	  else if (ch == '&') {
	    _pos.print("&amp;");
	  }
	  else {
	    _pos.print(ch);
	  }
	}
	_pos.print("</PRE>");
      }
      catch(Exception e) {
	System.out.println(e);
      }
    }
    return;
  }

  private void processClass(Element c) {
    String visibility = c.getAttribute("VISIBILITY");
    String name = c.getAttribute("NAME");
    String extend = c.getAttribute("EXTENDS");
    String implement = c.getAttribute("IMPLEMENTS");
    String packName = c.getAttribute("PACKAGE");
    boolean isAbs = c.getAttribute("ABSTRACT").equals("T");

    _pos.println("<HR><A NAME = \"" + name + "\"></A><PRE>");
    if (packName.length() > 0) {
      _pos.println("package " + packName + ";");
      _pos.println();
    }
    _pos.print(visibility.toLowerCase() + (isAbs?" abstract ":" ") + "class " + name + " ");
    if (extend.length() > 0) {
      _pos.print("extends " + extend + " ");
    }
    if (implement.length() > 0) {
      _pos.print("implements " + implement + " ");
    }
    _pos.println(" {");
    _pos.println("    ....");
    _pos.println("}</PRE>");
    _pos.println("<A HREF = \"" + name + ".java\">See the complete code for " + name + " here.</A><HR>");
    return;
  }

  private void processInterface(Element c) {
    String visibility = c.getAttribute("VISIBILITY");
    String name = c.getAttribute("NAME");
    String extend = c.getAttribute("EXTENDS");
    String packName = c.getAttribute("PACKAGE");
    _pos.println("<HR><A NAME = \"" + name + "\"></A><PRE>");
    if (packName.length() > 0) {
      _pos.println("package " + packName + ";");
      _pos.println();
    }
    _pos.print(visibility.toLowerCase() + " interface " + name + " ");
    if (extend.length() > 0) {
      _pos.print("extends " + extend + " ");
    }
    _pos.println(" {");
    _pos.println("    ....");
    _pos.println("}</PRE>");
    _pos.println("<A HREF = \"" + name + ".java\">See the complete code for " + name + " here.</A><HR>");
    return;
  }
}
