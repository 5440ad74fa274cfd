/*
 * Tests Template's markup, where <$name> marks a parameter and <^name>...<^> a macro block that
 * may nest. Each expandMacro call appends one copy of the block with its parameter filled, so
 * inner macros expanded first appear inside each later copy of the outer one. Clearing removes
 * expansions and values, and parse adds to the template already held instead of replacing it. main
 * reads a template file and prints the macro names and a sample expansion.
 */
package it.jrc.emmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsParametersAndExpandsNestedMacros() throws Exception {
        Template template = new Template();
        // The nested tag block counts as a macro as well, giving two names; title occurs once, so
        // setParameter reports one place set.
        template.parse(new StringReader("<title><$title></title><^item>[<$item><^tag> #<$tag><^>]<^><end/>"));
        assertEquals(2, template.getMacroNames().size());
        assertEquals(1, template.setParameter("title", "News"));
        // Tag is expanded twice before item, so each item copy carries both tags: [one #a #b][two
        // #a #b].
        template.expandMacro("tag", "a");
        template.expandMacro("tag", "b");
        template.expandMacro("item", "one");
        template.expandMacro("item", "two");
        assertEquals("<title>News</title>[one #a #b][two #a #b]<end/>", template.toString());

        template.clearMacros();
        template.clearParameters();
        assertEquals("<title></title><end/>", template.toString());

        // The parsed text is appended to the existing template rather than replacing it.
        template.parse(new StringReader("<more/>"));
        assertEquals("<title></title><end/><more/>", template.toString());
    }

    @Test
    public void mainPrintsMacrosAndExpansion() throws Exception {
        File f = tmp.newFile("template.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("Alerts:<^categoryRef> <$categoryRef><^>".getBytes("utf-8"));
        out.close();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured as UTF-8 and restored in finally, so a failure in main
        // cannot leave System.out redirected.
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            Template.main(new String[] { f.getPath() });
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString("utf-8");
        assertTrue(text.startsWith("categoryRef"));
        // main fills the macro with the sample values category1 to category3.
        assertTrue(text.contains("Alerts: category1 category2 category3"));
    }
}
