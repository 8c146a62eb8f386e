import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Comb {

  private String _copyrightString = null;
  private Hashtable _classes = new Hashtable();
  private Hashtable _codeFragments = new Hashtable();

  public static void main(String[] args) {
      if (args.length != 1) {
	  System.err.println("Usage: cmd filename");
	  System.exit(1);
      }
      try {
	  XmlDocument xml =
	      XmlDocument.createXmlDocument(Resolver.createInputSource(new File(args[0])), true);
	  xml.getDocumentElement().normalize();
	  new Comb(xml);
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

  public Comb(XmlDocument xml) {
    Element section;
    section = (Element)xml.getDocumentElement().getFirstChild();

    //pre process to collect header code fragments together

    if (section.getTagName().equals("COPYRIGHT")) {
      preProcessCopyright(section);
      section = (Element)section.getNextSibling();
    }
    while (section != null) {
      preProcessSection(section);
      section = (Element)section.getNextSibling();
    }

    //build code fragment tree.
    System.out.println("Comb: processing");
    Enumeration entries = _codeFragments.keys();
    while (entries.hasMoreElements()) {
      CodeFragment currentFragment = (CodeFragment)_codeFragments.get(entries.nextElement());
      String parent = currentFragment.getExtends();
      if (parent != null) {
	if (_codeFragments.containsKey(parent)) {
	  ((CodeFragment)_codeFragments.get(parent)).addFragment(currentFragment.getName());
	}
	else if (_classes.containsKey(parent)) {
	  ((ClassRep)_classes.get(parent)).addFragment(currentFragment.getName());
	}
	else {
	  System.out.println("Comb: unable to find extended fragment " + parent + " mentioned in fragment " + currentFragment.getName());
	}
      }
    }
    System.out.println("Comb: outputing");
    entries = _classes.elements();
    while (entries.hasMoreElements()) {
      ((ClassRep)entries.nextElement()).output();
    }
  }

  private void preProcessCopyright(Element copyright) {
    CharacterData contents = (Text)copyright.getFirstChild();
    try {
      _copyrightString = contents.getData();
      System.out.println("Comb: Copyright");
    }
    catch(Exception e) {
      System.out.println(e);
    }
  }

  private void preProcessSection(Element section) {
    Element subSection = (Element)section.getFirstChild();

    while (subSection != null) {
      if (subSection.getTagName().equals("NARRATIVE")) {
	// do nothing for the time being
      }
      else if (subSection.getTagName().equals("CODE")) {
	preProcessCode(subSection);
      }
      else if (subSection.getTagName().equals("CLASS")) {
	preProcessClass(subSection);
      }
      else if (subSection.getTagName().equals("INTERFACE")) {
	preProcessInterface(subSection);
      }
      else if (subSection.getTagName().equals("FILE")) {
	preProcessFile(subSection);
      }
      else if (subSection.getTagName().equals("SUBSECTION")) {
	preProcessSubSection(subSection);
      }
      subSection = (Element)subSection.getNextSibling();
    }
  }

  private void preProcessSubSection(Element section) {
    Element subSection = (Element)section.getFirstChild();

    while (subSection != null) {
      if (subSection.getTagName().equals("NARRATIVE")) {
	// do nothing for the time being
      }
      else if (subSection.getTagName().equals("CODE")) {
	preProcessCode(subSection);
      }
      else if (subSection.getTagName().equals("CLASS")) {
	preProcessClass(subSection);
      }
      else if (subSection.getTagName().equals("INTERFACE")) {
	preProcessInterface(subSection);
      }
      else if (subSection.getTagName().equals("FILE")) {
	preProcessFile(subSection);
      }
      subSection = (Element)subSection.getNextSibling();
    }
  }


  private void preProcessCode(Element code) {
    String name = code.getAttribute("NAME");
    String extend = code.getAttribute("EXTENDS");
    String weightText = code.getAttribute("WEIGHT");
    int weight = 0;
    if ((weightText.length() > 0)) {
      try { 
	weight = Integer.parseInt(weightText);
      }
      catch (NumberFormatException nfe) {
	System.out.println("Comb: can't parse weight " + weightText + " in fragment " + name);
      }
    }

    CharacterData codeBlock = (Text)code.getFirstChild();
    try {
      String contents = codeBlock.getData();
      if (extend != null) {
	CodeFragment cf = new CodeFragment();
	cf.setName(name);
	cf.setCode(contents);
	cf.setExtends(extend);
	cf.setWeight(weight);
	_codeFragments.put(name, cf);
	System.out.println("Comb: Adding fragment " + name);
      }
    }
    catch(Exception e) {
      System.out.println(e);
    }
  }

  private void preProcessClass(Element codeClass ) {
    ClassRep c = new ClassRep(ClassRep.CLASS);
    String name = codeClass.getAttribute("NAME");
    c.setName(name);
    c.setExtends(codeClass.getAttribute("EXTENDS"));
    c.setImplements(codeClass.getAttribute("IMPLEMENTS"));
    c.setPackage(codeClass.getAttribute("PACKAGE"));
    c.setAbstract(codeClass.getAttribute("ABSTRACT").equals("T"));
    _classes.put(name, c);
    //make up a fragment for the prelude
    CodeFragment cf = new CodeFragment();
    cf.setName(name + ".prelude");
    cf.setCode("");
    _codeFragments.put(name + ".prelude", cf);
    System.out.println("Comb: Adding class " + name );
  }

  private void preProcessInterface(Element codeInterface ) {
    ClassRep c = new ClassRep(ClassRep.INTERFACE);
    String name = codeInterface.getAttribute("NAME");
    c.setName(name);
    c.setExtends(codeInterface.getAttribute("EXTENDS"));
    c.setPackage(codeInterface.getAttribute("PACKAGE"));
    c.setImplements("");
    _classes.put(name, c);
    //make up a fragment for the prelude
    CodeFragment cf = new CodeFragment();
    cf.setName(name + ".prelude");
    cf.setCode("");
    _codeFragments.put(name + ".prelude", cf);
    System.out.println("Comb: Adding interface " + name );
  }

  private void preProcessFile(Element file ) {
    ClassRep c = new ClassRep(ClassRep.FILE);
    String name = file.getAttribute("NAME");
    c.setName(name);
    CharacterData contents = (Text)file.getFirstChild();
    try {
      c.setFileContents(contents.getData());
    }
    catch(Exception e) {
      System.out.println(e);
    }
    _classes.put(name, c);
    System.out.println("Comb: Adding file " + name );
  }

  //comparator to sort by weight in the output
  public class WeightComparator implements Comparator {
    public WeightComparator() {};
    public int compare(Object a, Object b) {
      String aFragName = (String)a;
      String bFragName = (String)b;
      CodeFragment aFrag;
      CodeFragment bFrag;

      aFrag = (CodeFragment)_codeFragments.get(aFragName);
      bFrag = (CodeFragment)_codeFragments.get(bFragName);
      return(aFrag.getWeight() - bFrag.getWeight());
    }
  }

  //a code fragment in the comb tree
  public class CodeFragment {
    private String _name = null;
    private String _extends = null;
    private String _code = null;
    private int _weight;
    private ArrayList _fragments = new ArrayList();

    public void setName(String name) {_name = name;}
    public String getName() {return _name;}
    public void setExtends(String extend) {_extends = extend;}
    public String getExtends() {return _extends;}
    public void setCode(String code) {_code = code;}
    public String getCode() {return _code;}
    public void setWeight(int weight) {_weight = weight;}
    public int getWeight() {return _weight;}
    public void addFragment(String fragName) {_fragments.add(fragName);}

    //output the code, adding in any fragments
    public void output(PrintStream ps) {
      ps.print(getCode());
      Collections.sort(_fragments, new WeightComparator());
      for (int i = 0; i < _fragments.size(); i++) {
	String fragName = (String)_fragments.get(i);
	CodeFragment frag = 
	  (CodeFragment)_codeFragments.get(fragName);
	frag.output(ps);
      }
    }
  }

  //a class in the comb tree
  class ClassRep {
    public static final int CLASS = 0;
    public static final int INTERFACE = 1;
    public static final int FILE = 2;

    private int   _type = CLASS;
    private String _name = null;
    private String _extends = null;
    private String _implements = null;
    private String _package = null;
    private boolean _abstract = false;

    private String _fileContents = null;
    private ArrayList _fragments = new ArrayList();

    public ClassRep(int type) {_type = type;}

    public void setType(int type) {_type = type;}
    public int getType() {return _type;}

    public void setName(String name) {_name = name;}
    public String getName() {return _name;}
    public void setExtends(String ext) {_extends = ext;}
    public String getExtends() {return _extends;}
    public void setImplements(String impls) {_implements = impls;}
    public String getImplements() {return _implements;}
    public void setPackage(String pack) {_package = pack;}
    public String getPackage() {return _package;}
    public void setAbstract(boolean a) {_abstract = a;}
    public boolean isAbstract() {return _abstract;}
    public void setFileContents(String contents) {_fileContents = contents;}
    public String getFileContents() {return _fileContents;}

    public void addFragment(String name) {_fragments.add(name);}

    //output a class to a file, gathering stuff together in a 
    //depth first manner.  Output sorted by weight.
    public void output() {
      PrintStream ps = null;
      try {
	File base = new File(".").getCanonicalFile();
	File target = new File(getName() + ((_type != FILE) ? ".java":"")).getCanonicalFile();
	if (!isWithin(base, target)) {
	  System.out.println("Comb: output file " + getName() + " lies outside " + base);
	  return;
	}
	FileOutputStream fos = new FileOutputStream(target);
	ps = new PrintStream(fos);
      }
      catch (IOException e) {
	System.out.println(e);
	return;
      }
      if (_type != FILE) {
	outputCopyright(ps);
	ps.println("//This file generated automatically from the MARIUS LP system, please do not edit.");
	if (_package.length() > 0) {
	  ps.println("package " + _package + ";");
	  ps.println();
	}
	//print the prelude fragment
	CodeFragment cf = (CodeFragment)_codeFragments.get(_name + ".prelude");
	cf.output(ps);

      ps.println();


	ps.print("public ");
	if (isAbstract()) {
	  ps.print("abstract ");
	}
	ps.print((_type == INTERFACE?"interface " : "class ") + getName());
	if (_extends.length() > 0) {
	  ps.print(" extends " + _extends);
	}
	if (_implements.length() > 0) {
	  ps.print(" implements " + _implements);
	}
	ps.println(" {");
	outputCode(ps);
	ps.println();
	ps.println("} //End of class " + _name);
      }
      else {
	if (_fileContents != null) {
	  ps.print(_fileContents);
	}
	outputCode(ps);
      }
      ps.close();
    }
    private void outputCode(PrintStream ps){
      Collections.sort(_fragments, new WeightComparator());
      for (int i = 0; i < _fragments.size(); i++) {
	String fragName = (String)_fragments.get(i);
	CodeFragment frag = 
	  (CodeFragment)_codeFragments.get(fragName);
	frag.output(ps);
      }
      return;
    }

    private boolean isWithin(File base, File target) {
      for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
	if (f.equals(base)) {
	  return true;
	}
      }
      return false;
    }

    private void outputCopyright(PrintStream ps) {
      if (_copyrightString != null) {
	ps.println(_copyrightString);
      }
      return;
    }
    
  }
  
}
