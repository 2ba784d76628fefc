/*
 * Checks the document parser and the HTML and tree printers end to end. `run` feeds a document to
 * `Main.main` through a temporary file and captures standard output. `parse` calls `CParse`
 * directly so tests can inspect the node tree.
 */
package org.zenranex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MainTest
{
    /**
     * Runs Main.main on the document as the program does, from a file, and returns what it printed.
     */
    private static String run(final String flag, final String doc) throws IOException
    {
        final Path file = Files.createTempFile("doc", ".txt");
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Files.writeString(file, doc);
        System.setOut(new PrintStream(bytes, true));

        try
        {
            Main.main(new String[] {flag, file.toString()});
        }
        finally
        {
            // The `finally` block restores standard output and deletes the file even when `main`
            // throws, as it does in the bad-link test.
            System.setOut(out);
            Files.delete(file);
        }

        return bytes.toString();
    }

    private static CParse.N parse(final String doc) throws IOException
    {
        // The reader lets the parser unread up to 10 characters; unreading more throws
        // `IOException`.
        return CParse.parse(new PushbackReader(new StringReader(doc), 10));
    }

    private static List<CParse.Type> types(final CParse.N node)
    {
        // Lists the types of the node's direct children in order, ignoring deeper levels.
        return node.getChildren().stream().map(CParse.N::getType).collect(Collectors.toList());
    }

    @Test
    void writesEveryBlockAndSpanAsHtml() throws IOException
    {
        // Text after a heading marker keeps its leading space, giving " T". Bold markup inside a
        // `--` block is still converted.
        assertEquals("<h1> T</h1>\n\n<h2> S</h2>\n\n<pre>\nx <strong>b</strong>\n</pre>\n\n"
                + "<p>a <strong>b</strong> <tt>c</tt> <a href=\"t.html\">l</a> <img class=\"half\" src=\"i.png\"/></p>\n\n",
            run("-html", "# T\n\n## S\n\n--\nx (*b*)\n--\n\na (*b*) ('c') (>l | t.html<) ([i.png])"));
    }

    @Test
    void printsTheNodeTree() throws IOException
    {
        // Each tree level is indented four spaces, and a node's content is printed after a line
        // break.
        assertEquals("ROOT\n    H1\n        TEXT\n        CONTENT:\n A\n\n\n    P\n        TEXT\n        CONTENT:\nb\n\n\n",
            run("-tree", "# A\n\nb"));
    }

    @Test
    void parsesOneDocumentAfterAnother() throws IOException
    {
        assertEquals(List.of(CParse.Type.H1), types(parse("# A")));
        // A second parse yields only its own blocks, so no state carries over between calls.
        assertEquals(List.of(CParse.Type.P, CParse.Type.H2), types(parse("b\n\n## C")));
    }

    @Test
    void endsSpanAndPreBlockAtEndOfInput() throws IOException
    {
        // An unclosed bold span still ends at end of input, holding "b".
        final CParse.N p = parse("a (*b").getChildren().get(0);

        assertEquals(List.of(CParse.Type.TEXT, CParse.Type.BOLD, CParse.Type.TEXT), types(p));
        assertEquals("b", p.getChildren().get(1).getChildren().get(0).getContent());

        final CParse.N pre = parse("--x\n").getChildren().get(0);

        assertEquals(CParse.Type.PRE, pre.getType());
        assertEquals("x\n", pre.getChildren().get(0).getContent());
    }

    @Test
    void escapesTextAndRejectsLinkWithoutBar() throws IOException
    {
        // A lone "(" that starts no markup stays literal text.
        assertEquals("<p>a&lt;b&gt;&amp;(c</p>\n\n", run("-html", "a<b>&(c"));

        final RuntimeException e = assertThrows(RuntimeException.class, () -> run("-html", "(>x<)"));

        assertEquals("Bad link: 'x'", e.getMessage());
    }

    @Test
    void givesBareRootAndNoHtmlForEmptyInput() throws IOException
    {
        assertTrue(parse("").getChildren().isEmpty());
        assertEquals("", run("-html", ""));
    }
}
