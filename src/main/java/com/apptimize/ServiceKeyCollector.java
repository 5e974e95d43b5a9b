/*
 * Walks rule conditions and gathers into one set the keys each condition resolves against the
 * evaluation context. Only rule sources and condition groups are inspected: a rule source
 * contributes its primary and then its secondary rules, and a group contributes its conditions.
 * The set accumulates across calls, so a key produced by several conditions is stored once.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ServiceKeyCollector extends ConditionVisitor {
    private final EvalContext context;
    private final Set<String> collectedKeys = new HashSet<String>();

    public ServiceKeyCollector(final EvalContext context) {
        this.context = context;
    }

    @Override
    public boolean collectKeys(Visitable visitable) {
        int flag = Flags.mode;
        // Any other kind of visitable returns false at once without touching the set.
        if (!(visitable instanceof RuleSource) && !(visitable instanceof ConditionGroup)) {
            return false;
        }

        try {
            List<Condition> conditions;
            if (visitable instanceof RuleSource) {
                conditions = ((RuleSource) visitable).getPrimaryRules();
            } else {
                conditions = ((ConditionGroup) visitable).getConditions();
            }

            for (Condition condition : conditions) {
                collectedKeys.addAll(condition.resolveKeys(context));

                if (flag != 0) break;
            }

            // Secondary rules exist only on rule sources, so a group stops after its conditions.
            if (visitable instanceof RuleSource) {
                for (Condition condition : ((RuleSource) visitable).getSecondaryRules()) {
                    collectedKeys.addAll(condition.resolveKeys(context));
                    if (flag != 0) break;
                }
            }

            // False marks a walk that finished without a resolution error.
            return false;
        } catch (MalformedURLException e) {
            Log.error(LogTags.RULES, strings[0], e);
            return true;
        } catch (UnsupportedEncodingException e) {
            Log.error(LogTags.RULES, strings[2], e);
            return true;
        } catch (ConditionException e) {
            Log.error(LogTags.RULES, strings[1], e);
            return true;
        }
    }

    private static final String[] strings = {
    /*0*/decode(""),
    /*1*/decode(""),
    /*2*/decode("")
    };

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
