package com.apptimize;

/**
 * Passes selector nodes on only when the pattern is found on them.
 *
 */
class StringMatchFilter extends FilterVisitor {

    private final String pattern;

    private Integer lastMatch = null;

    private final static String message = decode("");

    public StringMatchFilter(String pattern, NodeVisitor matchVisitor) {
        super(matchVisitor);
        this.pattern = pattern;
    }

    // Reverses the XOR encoding of the string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Looks up the pattern on the node and delegates only when it is found.
     * The previous match is restored afterwards.
     */
    @Override
    public boolean visit(SelectorNode node) {
        // Save state
        Integer prevMatch = lastMatch;
        try {

            lastMatch = node.findMatch(pattern);
            if (lastMatch == null) {
                Log.error(SyncController.logTag, message);
                return false;
            }

            super.visit(node);
        } finally {
            // Revert state
            lastMatch = prevMatch;
        }
        return true;
    }

    static Integer lastMatchOf(StringMatchFilter filter) {
        return filter.lastMatch;
    }

    @Override
    public boolean visit(ElementNode node) {
        return true;
    }

    @Override
    public boolean visit(GlobalRuleNode node) {
        return true;
    }
}
