/*
 * Parses a small plain-text markup from a PushbackReader into a tree of N nodes whose root has
 * type ROOT. parseRoot skips whitespace, then picks a block parser from the first one or two
 * characters: headings, preformatted blocks or paragraphs. Paragraphs, and to a lesser degree
 * preformatted blocks, split their text around inline spans opened by "(" plus a marker character.
 * All lookahead goes through peek, peek2 and read, which share the static eof flag, so one parse
 * must finish before another starts.
 */
package org.zenranex;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.List;

public class CParse
{
    /**
     * Set once the reader reaches end of input; peek and peek2 then return -1 and read throws.
     * Cleared at the start of each parse.
     */
    private static boolean eof = false;

    /**
     * Node kinds: only TEXT nodes carry content, and every other kind holds its parts as children.
     * H1, H2, PRE and P are direct children of ROOT. TTY, LINK and IMG appear only inside P, and
     * BOLD appears inside both P and PRE.
     */
    public enum Type
    {
        ROOT, P, TEXT, H1, H2, BOLD, LINK, TTY, PRE, IMG
    }

    /**
     * Tree node that only the parser can build, since its constructors and mutators are private;
     * other classes read it through the getters. Content stays null for every kind except TEXT.
     */
    public static class N
    {
        private N(final Type type)
        {
            m_type = type;
        }

        private N(final Type type, final String content)
        {
            m_type = type;
            m_content = content;
        }

        /**
         * Returns this so that a node can be filled and returned in one expression, as textToSpan
         * does.
         */
        private N setContent(final String content)
        {
            m_content = content;
            return this;
        }

        private N append(final N child)
        {
            m_children.add(child);
            return this;
        }

        public Type getType()
        {
            return m_type;
        }

        public String getContent()
        {
            return m_content;
        }

        /**
         * Hands out the node's own list rather than a copy, so a caller that modifies it changes
         * the tree.
         */
        public List<N> getChildren()
        {
            return m_children;
        }

        private final Type m_type;
        private String m_content;
        private final List<N> m_children = new ArrayList<N>();
    }

    /**
     * Resets eof before parsing, because a flag left set by an earlier parse would make peek
     * return -1 at once and yield an empty ROOT. The reader needs a pushback capacity of at least
     * two characters, since peek2 unreads two.
     */
    public static N parse(final PushbackReader reader) throws IOException
    {
        eof = false;
        return parseRoot(reader);
    }

    private static N parseRoot(final PushbackReader reader) throws IOException
    {
        final N ret = new N(Type.ROOT);

        // Block parsers stop in front of the blank line that ends their block, so skipToBlock
        // consumes it before the next dispatch. For example, "# Hi\n\nText" yields an H1 followed
        // by a P.
        while (true)
        {
            skipToBlock(reader);

            final int tok = peek(reader);

            switch (tok)
            {
                case -1:
                    return ret;

                case '#':

                    // "##" gives an H2 and a single "#" gives an H1, so "###x" becomes an H2 with
                    // text "#x".
                    if (peek2(reader) == '#') ret.append(parseHead2(reader));
                    else ret.append(parseHead1(reader));
                    break;

                case '-':

                    // Only "--" opens a preformatted block, so a line such as "- item" starts an
                    // ordinary paragraph.
                    if (peek2(reader) == '-') ret.append(parsePreBlock(reader));
                    else ret.append(parseParagraph(reader));
                    break;

                default:

                    ret.append(parseParagraph(reader));
                    break;
            }
        }
    }

    private static final N parseBoldSpan(final PushbackReader reader) throws IOException
    {
        return parseSpan(reader, Type.BOLD, '*');
    }

    private static N parseTTYSpan(final PushbackReader reader) throws IOException
    {
        return parseSpan(reader, Type.TTY, '\'');
    }

    private static N parseLinkSpan(final PushbackReader reader) throws IOException
    {
        return parseSpan(reader, Type.LINK, '<');
    }

    private static N parseImageSpan(final PushbackReader reader) throws IOException
    {
        return parseSpan(reader, Type.IMG, ']');
    }

    // Skips the two-character opener, then reads up to "<endChar>)".
    private static final N parseSpan(final PushbackReader reader, final Type type, final char endChar) throws IOException
    {
        read(reader);
        read(reader);

        return new N(type).append(textToSpan(reader, endChar));
    }

    /**
     * Collects characters up to the end character directly followed by ')', consuming both. An end
     * character without a following ')' stays in the text, so "a*b*)" gives "a*b". A blank line
     * does not stop a span, and end of input returns whatever has been collected so far.
     */
    private static final N textToSpan(final PushbackReader reader, final char end) throws IOException
    {
        final N ret = new N(Type.TEXT);
        final StringBuilder sb = new StringBuilder();

        while (true)
        {
            final int tok = peek(reader);

            if (tok == -1) return ret.setContent(sb.toString());

            if ((tok == end) && (peek2(reader) == ')'))
            {
                read(reader);
                read(reader);

                return ret.setContent(sb.toString());
            }

            sb.append(read(reader));
        }
    }

    /**
     * Reads one character and pushes it back. Once -1 is seen, eof is set so that later peeks
     * return -1 without touching the reader.
     */
    private static final int peek(final PushbackReader reader) throws IOException
    {
        if (eof) return -1;

        final int tok = reader.read();

        if (tok == -1)
        {
            eof = true;
            return -1;
        }

        reader.unread(tok);

        return tok;
    }

    /**
     * Returns the character after the next one and leaves both in the reader. They are unread in
     * reverse order so that tok1 comes out first again. If only one character remains, it returns
     * -1 without setting eof, so that last character can still be read.
     */
    private static final int peek2(final PushbackReader reader) throws IOException
    {
        if (eof) return -1;

        final int tok1 = reader.read();

        if (tok1 == -1)
        {
            eof = true;
            return -1;
        }

        final int tok2 = reader.read();

        // Unreading -1 would push (char) -1 back as though it were input, so tok2 is pushed back
        // only when it is a real character.
        if (tok2 != -1) reader.unread(tok2);

        reader.unread(tok1);

        return tok2;
    }

    @SuppressWarnings("unused")
    private static final int peek3(final PushbackReader reader) throws IOException
    {
        if (eof) return -1;

        final int tok1 = reader.read();

        if (tok1 == -1)
        {
            eof = true;
            return -1;
        }

        final int tok2 = reader.read();

        int tok3 = -1;

        if (tok2 != -1)
        {
            tok3 = reader.read();

            if (tok3 != -1) reader.unread(tok3);

            reader.unread(tok2);
        }

        reader.unread(tok1);

        return tok3;
    }

    /**
     * Consumes one character. Callers peek first, so the end of input is normally found before
     * read is reached, and any read after eof is set throws.
     */
    private static final char read(final PushbackReader reader) throws IOException
    {
        if (eof) throw new EOFException();

        final int tok = reader.read();

        if (tok == -1) eof = true;

        return (char) tok;
    }

    /**
     * Consumes whitespace, including the blank lines between blocks, and stops without consuming
     * at the first other character or at end of input.
     */
    private static final void skipToBlock(final PushbackReader reader) throws IOException
    {
        while (true)
        {
            final int tok = peek(reader);

            if (tok == -1) return;

            if (Character.isWhitespace(tok))
            {
                read(reader);
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Drops only the '#', so the space after it and any single newlines remain in the text: "#
     * Hi\nthere" gives the TEXT " Hi\nthere".
     */
    private static N parseHead1(final PushbackReader reader) throws IOException
    {
        read(reader);

        return new N(Type.H1).append(textToBlockEnd(reader));
    }

    private static N parseHead2(final PushbackReader reader) throws IOException
    {
        read(reader);
        read(reader);

        return new N(Type.H2).append(textToBlockEnd(reader));
    }

    /**
     * Collects text after "--" until "--" at the start of a line, or until end of input. The
     * newline after the opener is kept, so "--\nx\n--" gives a PRE containing the TEXT "\nx\n".
     */
    private static N parsePreBlock(final PushbackReader reader) throws IOException
    {
        read(reader);
        read(reader);

        StringBuilder sb = new StringBuilder();
        final N ret = new N(Type.PRE);

        // True only when the last character appended was '\n'. It starts false, so "--" on the
        // opening line does not close the block, and any other character, spaces included, clears
        // it, so an indented "  --" stays as text.
        boolean nl = false;

        while (true)
        {
            switch (peek(reader))
            {
                case -1:

                    return ret.append(new N(Type.TEXT, sb.toString()));

                case '(':

                    // Only bold spans are recognised here; the text so far is flushed as a TEXT
                    // node before the span, and other openers such as "('" stay literal.
                    if (peek2(reader) == '*')
                    {
                        ret.append(new N(Type.TEXT, sb.toString()));
                        sb = new StringBuilder();
                        ret.append(parseBoldSpan(reader));
                    }
                    else
                    {
                        sb.append(read(reader));
                        nl = false;
                    }
                    break;

                case '-':

                    // "--" at the start of a line closes the block
                    if (nl && peek2(reader) == '-')
                    {
                        read(reader); // -
                        read(reader); // -

                        return ret.append(new N(Type.TEXT, sb.toString()));
                    }

                    nl = false;

                    sb.append(read(reader));
                    break;

                case '\n':

                    nl = true;
                    sb.append(read(reader));
                    break;

                default:

                    nl = false;
                    sb.append(read(reader));
                    break;
            }
        }
    }

    /**
     * Collects text until a blank line or end of input, leaving the "\n\n" in the reader for
     * skipToBlock. Before each span the buffer is flushed as a TEXT node even when it is empty, so
     * "(*a*)" gives TEXT "", then BOLD, then TEXT "".
     */
    private static N parseParagraph(final PushbackReader reader) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        final N ret = new N(Type.P);

        while (true)
        {
            switch (peek(reader))
            {
                case -1:

                    return ret.append(new N(Type.TEXT, sb.toString()));

                case '(':

                    // The second character picks the span: '*' is bold, '\'' is tty, '>' is a link
                    // closed by "<)", and '[' is an image closed by "])".
                    switch (peek2(reader))
                    {
                        case '*':

                            ret.append(new N(Type.TEXT, sb.toString()));
                            sb = new StringBuilder();
                            ret.append(parseBoldSpan(reader));
                            break;

                        case '\'':

                            ret.append(new N(Type.TEXT, sb.toString()));
                            sb = new StringBuilder();
                            ret.append(parseTTYSpan(reader));
                            break;

                        case '>':

                            ret.append(new N(Type.TEXT, sb.toString()));
                            sb = new StringBuilder();
                            ret.append(parseLinkSpan(reader));
                            break;

                        case '[':

                            ret.append(new N(Type.TEXT, sb.toString()));
                            sb = new StringBuilder();
                            ret.append(parseImageSpan(reader));
                            break;

                        // A '(' followed by any other character is kept as plain text.
                        default:

                            sb.append(read(reader));
                            break;
                    }
                    break;

                case '\n':

                    // A single newline stays part of the paragraph; only two newlines in a row end
                    // it.
                    if (peek2(reader) == '\n') return ret.append(new N(Type.TEXT, sb.toString()));

                    sb.append(read(reader));
                    break;

                default:

                    sb.append(read(reader));
                    break;
            }
        }
    }

    /**
     * Uses the same blank-line rule as parseParagraph but recognises no spans, so "(*" inside a
     * heading stays literal.
     */
    private static N textToBlockEnd(final PushbackReader reader) throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        final N ret = new N(Type.TEXT);

        while (true)
        {
            switch (peek(reader))
            {
                case -1:

                    return ret.setContent(sb.toString());

                case '\n':

                    if (peek2(reader) == '\n') return ret.setContent(sb.toString());

                    sb.append(read(reader));
                    break;

                default:

                    sb.append(read(reader));
                    break;
            }
        }
    }
}
