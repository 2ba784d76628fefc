/*
 * Command-line entry point. With "-html" as the first argument it hands over to Html; otherwise it
 * parses the file named by the second argument and prints the node tree.
 */
package org.zenranex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;

public class Main
{
    public static void main(final String args[]) throws IOException
    {
        // args[0] must be present. The same array is passed on, so the file is still args[1].
        if (args[0].equals("-html"))
        {
            Html.main(args);
            return;
        }

        final PushbackReader br = new PushbackReader(new BufferedReader(new FileReader(args[1])), 10);

        final CParse.N root = CParse.parse(br);

        dump(root, "");

        br.close();
    }

    /**
     * Prints each node's type indented four spaces per depth, then its raw content after a
     * "CONTENT:" line, with a blank line after each child.
     */
    private static void dump(final CParse.N root, final String tab)
    {
        System.out.print(tab);
        System.out.println(root.getType());

        if (root.getContent() != null)
        {
            System.out.println(tab + "CONTENT:");
            System.out.println(root.getContent());
        }

        for (final CParse.N child: root.getChildren())
        {
            dump(child, tab + "    ");
            System.out.println();
        }
    }
}
