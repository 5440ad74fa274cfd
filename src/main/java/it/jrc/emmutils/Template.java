package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * 
 * easy template handling to avoid the heavy weight XSLT design
 * 
 * <p>
 * Template Example 1:
 * 
  <pre>
   &lt;stability x=&quot;50&quot;&gt;stable&lt;/stability&gt;
      &lt;categoryList&gt;
      &lt;clist&gt;
      &lt;![CDATA[
       &lt;categoryRef catid=&quot;&lt;$catid&gt;
       ]]&gt;
       &lt;^alsotriggered&gt;
       &lt;^item&gt;
       &lt;/clist&gt;
      &lt;/categoryList&gt;
    &lt;/item_level&gt;
    &lt;chartevent&gt;
  </pre>
 * </p>
 * <p>
 * Example 2:
 * 
  <pre>
      //read from a file or string.
      //It is possible to add more parses (and read from diffrent sources)
      Template template = new Template();
      template.parse(f);
      
      //possible to clear(delete) all macros or parameters
      template.clearMacros();
      template.clearParameters();

      //Just for show we will list all possible macros from the input
      Set<String> names = template.getMacroNames();
      for (String name:names) {
          System.out.println(name);
      }

      //expand the macro to one or more items
      template.expandMacro("categoryRef", "category1");
      template.expandMacro("categoryRef", "category2");
      template.expandMacro("categoryRef", "category3");
 
      //expand another macro to one item with no parameters
      template.expandMacro("alsotriggered");
      
      //macros  have names. if the name is an empty string macro, than the default macro is expanded
     template.expandMacro("");
     
     //the default string macro can be accessed by its name as well
     //the <name> tags around the default string macros are not necessary but are recommended
     template.expandMacro("item");
      
     //it is possible to build the template to a string
     System.out.println(template.toString());

  </pre>
 * 
 * 
 * 
 * 
 * </p>
 */
public class Template {

    private static final boolean DEBUG = false;

    /**
     * A null text is skipped by toString, which is how cleared or never-set parameters vanish from
     * the output.
     */
    private class TextNode {
        String text;
        TextNode next;

    }

    /**
     * start is the node before the macro tag. insert is the last node of the latest expansion, and
     * equals start until the first one. list heads the body that is copied on each expansion, and
     * params holds the body's parameter nodes.
     */
    private class MacroNode {
        String name;
        TextNode start;
        TextNode insert;
        TextNode list;
        ArrayList<TextNode> params;
    }

    private TextNode head;
    private TextNode tail;

    /**
     * Each name maps to every node or macro instance of that name, so one call reaches all repeats
     * in the template.
     */
    private HashMap<String, Vector<TextNode>> paramNodes = new HashMap<String, Vector<TextNode>>();
    private HashMap<String, Vector<MacroNode>> macroNodes = new HashMap<String, Vector<MacroNode>>();

    private Stack<MacroNode> macroStack = new Stack<MacroNode>();

    /**
     * Get the names of the macros found in the input
     * 
     * @return macro names as a Set of Strings
     */
    public Set<String> getMacroNames() {
        // This is the map's live key view, so removing a name from it also unregisters that macro.
        return macroNodes.keySet();
    }

    /**
     * parses a template file and makes it available for macro expansion
     * 
     * @param f the File object to parse into a macro template
     */
    public void parse(File f) throws Exception {
        parse(f, "utf-8");
    }

    /**
     * parses a template file and makes it available for macro expansion
     * 
     * @param f the File object to parse into a macro template
     * @param encoding the character encoding of the file
     */
    public void parse(File f, String encoding) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            parse(new InputStreamReader(in, encoding));
        } finally {
            in.close();
        }
    }

    /**
     * parses the reader contents and make them available for macro expansion
     * 
     * @param reader the Reader object to parse
     */
    public void parse(Reader reader) throws Exception {
        int c = reader.read();
        StringBuilder sb = new StringBuilder(1024);
        // The states are 0 for plain text, 1 after '<', 3 inside a parameter name, 4 after '<^'
        // and 5 inside a macro name.
        int state = 0;
        // A later parse adds its text after that of the earlier ones.
        TextNode first = new TextNode();
        if (head == null)
            head = first;
        else
            tail.next = first;
        tail = first;
        String macroName = null;

        // A read of 0 ends the loop just like end of stream, so text after a NUL character is not
        // parsed.
        while (c > 0) {
            switch (state) {
                case 0:
                    if (c == '<') {
                        // got tag >> maybe param or macro
                        state = 1;
                    } else {
                        // not a < append
                        sb.append((char) c);
                    }
                    break;
                case 1: // got maybe macro or param start
                    // The buffered text is closed into its own node, so the new tail becomes the
                    // node whose text the parameter replaces. With nothing buffered, the current
                    // empty tail is used directly.
                    if (c == '$') {

                        // got $ start a new textnode
                        if (sb.length() > 0) {
                            tail.text = sb.toString();
                            TextNode n = new TextNode();
                            tail.next = n;
                            tail = n;
                            sb.setLength(0);
                        }
                        state = 3;
                    } else if (c == '^') {
                        // No new node is made yet, because a '<^>' end tag still writes trailing
                        // body text into this tail.
                        if (sb.length() > 0) {
                            tail.text = sb.toString();
                            sb.setLength(0);
                        }
                        state = 4;

                    } else {
                        // start of something else append to sb
                        sb.append('<');
                        sb.append((char) c);
                        state = 0;
                    }
                    break;
                case 3:
                    // reading the parameter name
                    if (c == '>') {
                        String paramName = sb.toString();
                        // create new textnode and add to the list of nodes
                        Vector<TextNode> nodes = paramNodes.get(paramName);
                        if (nodes == null) {
                            nodes = new Vector<TextNode>();
                            paramNodes.put(paramName, nodes);
                        }
                        // The registered node holds the parameter's value; its text stays null
                        // until setParameter fills it.
                        nodes.add(tail);

                        // also add to current macro params
                        if (!macroStack.empty()) {
                            MacroNode m = macroStack.peek();
                            if (m.params == null)
                                m.params = new ArrayList<TextNode>();
                            m.params.add(tail);
                        }

                        TextNode n = new TextNode();
                        tail.next = n;
                        tail = n;

                        // got param 1 complete param

                        sb.setLength(0);
                        state = 0;
                    } else {
                        sb.append((char) c);
                    }
                    break;
                case 4:
                    // got ^ : either the end of a macro or the start of a macro name
                    if (c == '>') {
                        // end of the current macro
                        MacroNode m = macroStack.pop();
                        if (sb.length() > 0) {
                            tail.text = sb.toString();
                        }

                        // Linking the node before the macro straight to the following text leaves
                        // the body out of the main chain. The body is only output through copies
                        // made by expandMacro, so an unexpanded macro renders as nothing.
                        TextNode n = new TextNode();
                        m.insert.next = n;
                        tail = n;
                        sb.setLength(0);
                        state = 0;
                    } else {
                        // start of a macro name
                        sb.append((char) c);
                        state = 5;
                    }
                    break;
                case 5:
                    // reading the macro name
                    if (c == '>') {
                        macroName = sb.toString();

                        // construct macro

                        MacroNode m = new MacroNode();
                        m.name = macroName;

                        macroStack.push(m);

                        Vector<MacroNode> nodes = macroNodes.get(macroName);
                        if (nodes == null) {
                            nodes = new Vector<MacroNode>();
                            macroNodes.put(macroName, nodes);
                        }
                        nodes.add(m);

                        m.insert = tail;
                        m.start = tail;

                        // begin list
                        TextNode n = new TextNode();
                        m.list = n;
                        tail = n;

                        sb.setLength(0);
                        state = 0;
                    } else {
                        sb.append((char) c);
                    }
                    break;
                default:
                    break;
            }
            c = reader.read();
        }
        // set remainder of text
        tail.text = sb.toString();
    }

    /**
     * Sets all instances of the specified parameter
     * 
     * @param name
     * @param value
     * @return the number of parameters overwritten
     */
    public int setParameter(String name, String value) {
        // Values are written into the original nodes. Copies already made keep the text they had
        // when copied, so set a parameter before expanding the macro that holds it.
        int nDone = 0;

        Vector<TextNode> nodes = paramNodes.get(name);
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                TextNode node = nodes.get(i);
                node.text = value;
                nDone++;
            }
        }
        return nDone;
    }

    /**
     * Expands the specified macro once for each of the specified parameter values. If there is
     * more instances of the same macro, each value is set in all of them.
     * 
     * @param name
     * @param values
     * @return the number of instances expanded
     */
    public int expandMacro(String name, Vector<String> values) {
        int nDone = 0;
        for (int i = 0; i < values.size(); i++) {
            nDone += expandMacro(name, values.get(i));
        }
        return nDone;
    }

    /**
     * Expands the specified macro with the specified parameter value. If there is more instances of
     * the same macro, the same value is set in all of them.
     * 
     * @param name
     * @param value
     * @return the number of instances expanded
     */
    public int expandMacro(String name, String value) {
        int nDone = 0;

        Vector<MacroNode> nodes = macroNodes.get(name);
        if (nodes != null) {
            for (MacroNode macro : nodes) {
                // The parameter named like the macro gets the value, e.g. <$categoryRef> inside
                // <^categoryRef>. It is set in the body before copying, so each copy keeps its own
                // value.
                setParameter(name, value);
                TextNode next = macro.insert.next;

                // Only text is copied, so macros and parameters inside a copy can no longer be
                // reached. Expand inner macros before the outer one if they are to appear in its
                // copies.
                TextNode copy = macro.list;
                TextNode list = new TextNode();
                list.text = copy.text;
                macro.insert.next = list;
                for (copy = copy.next; copy != null; copy = copy.next) {
                    TextNode n = new TextNode();
                    list.next = n;
                    list = list.next;
                    list.text = copy.text;
                }
                // The copy is spliced in after the previous expansion, so expansions appear in
                // call order.
                list.next = next;
                macro.insert = list;
                nDone++;
            } // node-list
        } // list exists
        return nDone;
    }

    /**
     * Expands the specified default macro. If there is more instances of the same macro, it is
     * expanded all of them.
     * 
     * @param name
     * @return the number of instances expanded
     */
    public int expandMacro(String name) {
        // The parameter named after the macro is set to the empty string, not to null.
        return expandMacro(name, "");
    }

    /**
     * remove all current parameter values
     */
    public void clearParameters() {
        // Null, unlike an empty string, makes toString skip the node.
        for (String param : paramNodes.keySet()) {
            Vector<TextNode> v = paramNodes.get(param);
            for (int i = 0; i < v.size(); i++) {
                TextNode node = v.get(i);
                node.text = null;
            }
        }
    }

    /**
     * remove all current parameter values for the macro macroName
     */
    public void clearParameters(String macroName) {
        Vector<MacroNode> nodes = macroNodes.get(macroName);
        if (nodes != null) {
            for (MacroNode macro : nodes) {
                if (macro == null || macro.params == null) // no params;
                    continue;

                for (TextNode node : macro.params) {
                    node.text = null;
                }
            }
        }
    }

    /**
     * remove all current macro expansions for a specific named macro
     */
    public void clearMacro(String name) {
        // The walk from start stops at the node whose next is insert.next, which is insert itself.
        // Everything after start up to that node is then unlinked. A null entry ends the method
        // for the remaining instances as well.
        Vector<MacroNode> nodes = macroNodes.get(name);
        if (nodes != null)
            for (MacroNode macro : nodes) {
                if (macro == null)
                    return;

                TextNode node = macro.start;
                TextNode del = node.next;
                while (del != macro.insert.next) {
                    node = del;
                    del = node.next;
                }
                macro.insert = macro.start;
                macro.start.next = node.next;
            }
    }

    /**
     * remove all current macro expansions
     */
    public void clearMacros() {
        for (String name : macroNodes.keySet()) {
            clearMacro(name);
        }
    }

    /**
     * return the parsed and macro expanded text as String
     */
    @Override
    public String toString() {
        StringBuilder myText = new StringBuilder(2048);

        TextNode node = head;
        while (node.next != null) {
            if (node.text != null)
                myText.append(node.text);
            node = node.next;
        }
        // should be last node
        if (node.text != null)
            myText.append(node.text);

        return myText.toString();
    }

    /**
     * some testing code
     * 
     * @param args
     */
    public static void main(String[] args) throws Exception {

        // Expects the template path as the first argument.
        File f = new File(args[0]);

        Template template = new Template();
        template.parse(f);
        // Right after parse there are no expansions yet, so clearing here changes nothing.
        template.clearMacros();

        template.clearParameters();

        Set<String> names = template.getMacroNames();
        for (String name : names) {
            System.out.println(name);
        }

        template.expandMacro("categoryRef", "category1");
        template.expandMacro("categoryRef", "category2");
        template.expandMacro("categoryRef", "category3");

        template.expandMacro("alsotriggered");
        template.expandMacro("");

        template.expandMacro("item");

        // toString does not change any state, so both prints give the same text.
        System.out.println(template.toString());

        System.out.println(template.toString());

    }
}
