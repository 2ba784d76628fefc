/*
 * Renders a parsed document as HTML on standard output. main parses the file, then dump walks the
 * tree recursively: block kinds are wrapped in block tags followed by a blank line, and inline
 * kinds in tags with no newline. TEXT content is escaped, while image and link nodes are flattened
 * to their text first.
 */
package org.zenranex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;

public class Html
{
    public static void main(final String args[]) throws IOException
    {
        // The input path is args[1], because args[0] holds the "-html" flag that Main checks. The
        // pushback size of 10 covers the two characters that peek2 unreads.
        final PushbackReader br = new PushbackReader(new BufferedReader(new FileReader(args[1])), 10);

        final CParse.N root = CParse.parse(br);

        dump(root);

        br.close();
    }

    private static void dump(final CParse.N root)
    {
        switch (root.getType())
        {
            case ROOT:
                dumpChildren(root);
                break;
            case BOLD:
                print("<strong>");
                dumpChildren(root);
                print("</strong>");
                break;
            case H1:
                print("<h1>");
                dumpChildren(root);
                println("</h1>");
                println();
                break;
            case H2:
                print("<h2>");
                dumpChildren(root);
                println("</h2>");
                println();
                break;
            case IMG:
                print("<img class=\"half\" src=\"");
                // The text of the child nodes is flattened and trimmed, so "([ pic.png ])" gives
                // src="pic.png".
                print(collectChildren(root).trim());
                print("\"/>");
                break;
            case LINK:
                dumpLink(collectChildren(root).trim());
                break;
            case P:
                print("<p>");
                dumpChildren(root);
                println("</p>");
                println();
                break;
            case PRE:
                print("<pre>");
                dumpChildren(root);
                println("</pre>");
                println();
                break;
            case TEXT:
                printSafe(root.getContent());
                break;
            case TTY:
                print("<tt>");
                dumpChildren(root);
                print("</tt>");
                break;
            default:
                // Every current Type constant has a case above, so this is reached only when a
                // constant is added to Type without a matching case here.
                throw new RuntimeException("TBD: " + root.getType());
        }
    }

    private static final void print(final String text)
    {
        System.out.print(text);
    }

    /**
     * Escapes only '<', '>' and '&'; quotes pass through unchanged.
     */
    private static final void printSafe(final String text)
    {
        final char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            final char c = chars[i];

            if (c == '<') System.out.print("&lt;");
            else if (c == '>') System.out.print("&gt;");
            else if (c == '&') System.out.print("&amp;");
            else System.out.print(c);
        }
    }

    // Link text has the form "label | target".
    private static final void dumpLink(final String text)
    {
        // The regex needs "\\|" because a bare "|" means alternation. For example, "Home |
        // index.html" gives <a href="index.html">Home</a>. String.split drops trailing empty
        // strings, so "Home |" yields one field and throws.
        final String[] fields = text.split("\\|");

        if (fields.length != 2) throw new RuntimeException("Bad link: '" + text + "'");

        print("<a href=\"");
        print(fields[1].trim());
        print("\">");
        print(fields[0].trim());
        print("</a>");
    }

    private static final void println(final String s)
    {
        System.out.println(s);
    }

    private static final void println()
    {
        System.out.println();
    }

    private static final void dumpChildren(final CParse.N root)
    {
        for (final CParse.N child: root.getChildren()) dump(child);
    }

    /**
     * Concatenates the content of TEXT descendants in tree order, dropping all markup.
     */
    private static final String collectChildren(final CParse.N root)
    {
        final StringBuilder sb = new StringBuilder();
        collectChildren(root, sb);
        return sb.toString();
    }

    private static final void collectChildren(final CParse.N root, final StringBuilder sb)
    {
        if (root.getType() == CParse.Type.TEXT)
        {
            sb.append(root.getContent());
        }
        else
        {
            for (final CParse.N child: root.getChildren()) collectChildren(child, sb);
        }
    }
}
