/*
 * Turns JSON rule objects into a tree of Condition objects and evaluates them against an
 * EventContext with three outcomes: true, false, or null when the result cannot be determined.
 * fromJson picks a ValueType from the operator through OPERATOR_TYPES, builds the left-hand
 * ValueSource and parses the right-hand value into the Java shape that type needs. evaluate
 * dispatches on that type to a scalar, list, set, map, group or lookup evaluator, each of which
 * returns null rather than throwing on bad data. toJson and serializeFor write conditions back
 * out, and buildUrl/resolveKeys expand URL templates from the event metadata. The static block
 * fills the strings array and OPERATOR_TYPES before any method runs.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{
    static final String TAG = Condition.class.getSimpleName();

    /**
     * Maps each supported operator to the shape of its value; operators absent here, such as
     * UNSUPPORTED, get ValueType.INVALID from typeOf and so never evaluate to a result.
     */
    private static final Map<Operator, ValueType> OPERATOR_TYPES = new HashMap<Operator, ValueType>();

    private static final Pattern NUMBER_PATTERN;

    /**
     * Derived from the operator at parse time and decides both how value was parsed and which
     * evaluator runs.
     */
    private ValueType type;
    /**
     * Supplies the left-hand operand at evaluation time; null when the JSON named no source, which
     * makes scalar, list, set and map evaluation return null.
     */
    private ValueSource valueSource;
    private Operator operator;
    /**
     * Right-hand side, whose Java type follows type: List of Condition for GROUP, List of
     * String/Number for LIST, Set of String for SET, Map for MAP, and a String or Number for
     * SCALAR and LOOKUP.
     */
    private Object value;
    /**
     * Kept so ContextSource and nested child conditions resolve against the same provider.
     */
    private ApptimizeContext provider;
    /**
     * Copied into a local flag by most methods; every loop and branch below is written so that the
     * false value gives the normal full traversal.
     */
    public static boolean suppressed;

    static final String[] strings;

    private Condition(ValueType type, ValueSource valueSource, Operator operator, Object value, ApptimizeContext provider)
    {
        this.type = type;
        this.valueSource = valueSource;
        this.operator = operator;
        this.value = value;
        this.provider = provider;
    }

    /**
     * Each of the five source keys is optional and later ones overwrite earlier ones here, but the
     * countNonNull check after parsing throws when more than one was present, so a valid object
     * names at most one source.
     */
    public static Condition fromJson(JSONObject json, ApptimizeContext provider) throws JSONException
    {
        boolean flag = suppressed;
        ValueSource valueSource = null;
        String value = json.optString(strings[72], null);
        if (value != null) {
            valueSource = new ConstantSource(value);
        }
        String name = json.optString(strings[79], null);
        if (name != null) {
            valueSource = new NameSource(name);
        }
        String format = json.optString(strings[83], null);
        if (format != null) {
            valueSource = new FormatSource(format);
        }
        String attribute = json.optString(strings[82], null);
        if (attribute != null) {
            valueSource = new ContextSource(attribute, provider);
        }
        String key = json.optString(strings[78], null);
        if (key != null) {
            valueSource = new KeySource(key);
        }
        Object obj = null;
        // An unknown operator name yields UNSUPPORTED, which typeOf maps to INVALID, so such a
        // condition parses but evaluates to null.
        Operator operator = parseOperator(json.optString(strings[76]));
        ValueType type = typeOf(operator);
        parse:
        {
            // Missing group array leaves value null, and evaluateGroup then returns null instead
            // of failing the parse.
            if (type == ValueType.GROUP) {
                JSONArray groupArray = json.optJSONArray(strings[69]);
                if (groupArray == null && !flag) {
                    obj = null;
                } else {
                    if (groupArray == null) {
                        Log.toggled = !Log.toggled;
                    }
                    List<Condition> children = new ArrayList<Condition>();
                    for (int i = 0; i != groupArray.length(); i++) {
                        // A child that fails to parse for any reason is stored as a null
                        // placeholder, so one bad child makes the group undetermined rather than
                        // rejecting the parent.
                        try {
                            children.add(fromJson(groupArray.getJSONObject(i), provider));
                        } catch (Exception e) {
                            children.add(null);
                        }
                        if (flag) {
                            break;
                        }
                    }
                    // Wrapped unmodifiable so the tree cannot be changed after parsing.
                    obj = Collections.unmodifiableList(children);
                }
                if (!flag) {
                    break parse;
                }
            }
            if (type == ValueType.LIST) {
                JSONArray listArray = json.optJSONArray(strings[80]);
                if (listArray == null && !flag) {
                    obj = null;
                } else {
                    List<Object> items = new ArrayList<Object>();
                    for (int i = 0; i != listArray.length(); i++) {
                        // Only String and Number elements are kept; JSON null and other kinds,
                        // such as booleans or objects, become null entries, which evaluateInList
                        // treats as undetermined.
                        if (listArray.isNull(i)) {
                            items.add(null);
                            if (!flag) {
                                continue;
                            }
                        }
                        Object item = listArray.get(i);
                        if (item instanceof String || item instanceof Number) {
                            items.add(listArray.get(i));
                            if (!flag) {
                                continue;
                            }
                        }
                        items.add(null);
                        if (flag) {
                            break;
                        }
                    }
                    obj = Collections.unmodifiableList(items);
                }
                if (!flag) {
                    break parse;
                }
            }
            // INTERSECTS is the only operator mapped to SET, so this operator check adds no
            // further filter for parsed SET conditions.
            if (type == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray setArray = json.optJSONArray(strings[70]);
                if (setArray == null && !flag) {
                    obj = null;
                } else {
                    Set<String> members = new HashSet<String>();
                    for (int i = 0; i != setArray.length(); i++) {
                        if (setArray.isNull(i)) {
                            members.add(null);
                            if (!flag) {
                                continue;
                            }
                        }
                        Object item = setArray.get(i);
                        if (item instanceof String) {
                            members.add((String) setArray.get(i));
                            if (!flag) {
                                continue;
                            }
                        }
                        // Numbers are stored in string form, so [42, "42"] collapses to the single
                        // member "42" in the HashSet.
                        if (item instanceof Integer || item instanceof Number) {
                            members.add(setArray.get(i).toString());
                            if (!flag) {
                                continue;
                            }
                        }
                        members.add(null);
                        if (flag) {
                            break;
                        }
                    }
                    obj = Collections.unmodifiableSet(members);
                }
                if (!flag) {
                    break parse;
                }
            }
            // The parsed object is passed through filterByKeyType with String.class before being
            // frozen.
            if (type == ValueType.MAP && operator == Operator.MATCHES_ANY) {
                JSONObject mapObject = json.optJSONObject(strings[71]);
                if (mapObject == null) {
                    obj = null;
                    if (flag) {
                        obj = Collections.unmodifiableMap(CommonUtils.filterByKeyType(JsonMapper.toMap(mapObject), String.class));
                    }
                } else {
                    obj = Collections.unmodifiableMap(CommonUtils.filterByKeyType(JsonMapper.toMap(mapObject), String.class));
                }
                if (!flag) {
                    break parse;
                }
            }
            if (type == ValueType.SCALAR || type == ValueType.LOOKUP) {
                // An explicit or absent null leaves value null; json.get throws JSONException when
                // its key is missing, which propagates out of fromJson.
                if (json.isNull(strings[81])) {
                    obj = null;
                    if (!flag) {
                        break parse;
                    }
                }
                obj = json.get(strings[73]);
                // Only String or Number is kept as a scalar or lookup value; a boolean or nested
                // object leaves value null.
                if (obj instanceof String || obj instanceof Number) {
                    break parse;
                }
                obj = null;
                if (!flag) {
                    break parse;
                }
            }
            // Reached only for types none of the branches above handle, such as INVALID; the raw
            // value is stored without type checks.
            Log.info(TAG, strings[74]);
            obj = json.opt(strings[75]);
        }
        // Checked after the value is parsed, so a conflicting object still fails even if its
        // children parsed.
        if (CommonUtils.countNonNull(value, name, format, attribute, key) > 1) {
            throw new JSONException(strings[77]);
        }
        return new Condition(type, valueSource, operator, obj, provider);
    }

    /**
     * Inverse of fromJson: the source writes its own key, then the operator name, then the value
     * under the key matching its type; a null value produces an object with no value key.
     */
    public JSONObject toJson() throws JSONException
    {
        boolean flag = suppressed;
        JSONObject jsonObject = new JSONObject();
        if (valueSource != null) {
            valueSource.writeTo(jsonObject);
        }
        jsonObject.put(strings[25], operatorName(operator));
        if (value == null) {
            return jsonObject;
        }
        if (type == ValueType.GROUP) {
            JSONArray jsonArray = new JSONArray();
            // Children are serialized recursively; a null child placeholder from fromJson is
            // written as JSON null so positions are kept.
            for (Condition condition : (List<Condition>) value) {
                if (condition == null) {
                    jsonArray.put(JSONObject.NULL);
                    if (!flag) {
                        continue;
                    }
                }
                jsonArray.put(condition.toJson());
                if (flag) {
                    break;
                }
            }
            jsonObject.put(strings[24], jsonArray);
            if (!flag) return jsonObject;
        }

        if (type == ValueType.LIST) {
            JSONArray listArray = new JSONArray();
            for (Object obj : (List) value) {
                listArray.put(obj);
                if (flag) {
                    break;
                }
            }
            jsonObject.put(strings[21], listArray);
            if (!flag) return jsonObject;
        }

        // Iteration follows HashSet order, so the written array may list members in a different
        // order than the parsed input.
        if (type == ValueType.SET) {
            JSONArray setArray = new JSONArray();
            for (Object obj : (Set) value) {
                setArray.put(obj);
                if (flag) {
                    break;
                }
            }
            jsonObject.put(strings[23], setArray);
            if (!flag) return jsonObject;
        }

        if (type == ValueType.MAP && operator == Operator.MATCHES_ANY) {
            jsonObject.put(strings[22], new JSONObject((Map) value));
            if (!flag) return jsonObject;
        }
        // Scalar and lookup values, and any value of an INVALID condition, are written as they
        // are.
        jsonObject.put(strings[20], value);
        return jsonObject;
    }

    /**
     * Throws on the first condition whose toJson fails; no partial array is returned then.
     */
    public static JSONArray toJsonArray(List<Condition> list) throws JSONException
    {
        boolean flag = suppressed;
        JSONArray jsonArray = new JSONArray();
        for (Condition condition : list) {
            jsonArray.put(condition.toJson());
            if (flag) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Adds the operand resolved for this event next to the rule itself; only SCALAR and LIST
     * conditions produce output, other types return null, which serializeAll skips.
     */
    public JSONObject serializeFor(EventContext context) throws JSONException
    {
        if (type == ValueType.SCALAR || type == ValueType.LIST) {
            JSONObject jsonObject = toJson();
            jsonObject.put(strings[34], resolveOperand(context));
            return jsonObject;
        } else {
            return null;
        }
    }

    /**
     * Only conditions that evaluate to TRUE are collected; a null (undetermined) result counts as
     * not matching. Condition does not override equals, so the set holds distinct instances.
     */
    public static Set<Condition> getMatching(List<Condition> list, EventContext eventContext)
    {
        boolean flag = suppressed;
        HashSet<Condition> hashSet = new HashSet<Condition>();
        for (Condition condition : list) {
            Boolean result = condition.evaluate(eventContext);
            if (result != null && result) {
                hashSet.add(condition);
            }
            if (flag) {
                break;
            }
        }
        return hashSet;
    }

    /**
     * Everything in the list minus the matches, so this set holds both false and undetermined
     * conditions.
     */
    public static Set<Condition> getNonMatching(List<Condition> list, EventContext eventContext)
    {
        HashSet<Condition> hashSet = new HashSet<Condition>(list);
        hashSet.removeAll(getMatching(list, eventContext));
        return hashSet;
    }

    public static JSONArray serializeAll(Collection<Condition> collection, EventContext eventContext) throws JSONException
    {
        boolean flag = suppressed;
        JSONArray jsonArray = new JSONArray();
        for (Condition condition : collection) {
            JSONObject jsonObject = condition.serializeFor(eventContext);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
            if (flag) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Returns null for undetermined outcomes: invalid type, missing source, missing operand, or
     * any failure in the typed evaluators.
     */
    public Boolean evaluate(EventContext context)
    {
        if (type == ValueType.INVALID) {
            Log.info(TAG, strings[2]);
            return null;
        }
        if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            if (valueSource == null) {
                Log.info(TAG, strings[1]);
                return null;
            }
            // isVersion is taken from the source before the operand is read and selects version
            // ordering in string comparisons.
            boolean isVersion = valueSource.isVersion(context);
            Object operand = resolveOperand(context);
            if (operand == null) {
                return null;
            }
            if (type == ValueType.SCALAR) {
                return evaluateScalar(operand, isVersion);
            }
            if (type == ValueType.LIST) {
                return evaluateInList(operand, isVersion);
            }
            if (type == ValueType.SET) {
                return evaluateIntersects(operand);
            }
            // Only MAP reaches this point after the checks above.
            return evaluateListMatch(operand);
        }
        if (type == ValueType.GROUP) {
            return evaluateGroup(context);
        }
        if (type == ValueType.LOOKUP) {
            return evaluateWithMatcher(context.getValueLookup());
        }
        Log.error(TAG, strings[0] + type);
        return null;
    }

    private Boolean evaluateScalar(Object operand, boolean isVersion)
    {
        if (type != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            Log.info(TAG, strings[19]);
            return null;
        }
        // Delegates all type coercion and comparison to compareValues.
        return compareValues(operand, operator, value, isVersion);
    }

    /**
     * Coerces mixed operand kinds before comparing. Example: left Integer 5 and right "5.0" turns
     * right into 5.0 and compareDoubles yields EQUALS true; left "abc" against right 3 fails to
     * parse, stays a String, and returns null because right is not a String.
     */
    private static Boolean compareValues(Object left, Operator operator, Object right, boolean isVersion)
    {
        boolean flag = suppressed;
        if (left == null) {
            return null;
        }
        if ((left instanceof Number) && (right instanceof String)) {
            try {
                right = Double.valueOf((String) right);
            } catch (NumberFormatException e) {
                // keep the value as a string
            }
        }
        if ((left instanceof String) && (right instanceof Number)) {
            try {
                left = Double.valueOf((String) left);
            } catch (NumberFormatException e) {
                // keep the value as a string
            }
        }
        if (left instanceof String) {
            if (right == null) {
                Log.warn(TAG, strings[38]);
                return null;
            }
            if (!(right instanceof String)) {
                Log.warn(TAG, strings[42] + right + strings[36] + right.getClass() + strings[35]);
                return null;
            }
            return compareStrings((String) left, operator, (String) right, isVersion);
        }
        if (left instanceof Number) {
            if (right == null) {
                Log.warn(TAG, strings[45]);
                return null;
            }
            if (!(right instanceof Number)) {
                Log.warn(TAG, strings[37] + right + strings[41] + right.getClass() + strings[44]);
                return null;
            }
            return compareDoubles(((Number) left).doubleValue(), operator, ((Number) right).doubleValue());
        }
        // A Boolean operand with no right value is its own result for IS_TRUE.
        if ((left instanceof Boolean) && right == null && operator == Operator.IS_TRUE) {
            return (Boolean) left;
        }
        if (!(left instanceof Boolean) || !(right instanceof String)) {
            return null;
        }
        // The right string must equal one of two fixed words to become true or false; any other
        // string makes the comparison undetermined.
        parse:
        {
            if (right.equals(strings[39])) {
                right = true;
                if (!flag) {
                    break parse;
                }
            }
            if (right.equals(strings[40])) {
                right = false;
                if (!flag) {
                    break parse;
                }
            }
            Log.warn(TAG, strings[43] + right);
            return null;
        }
        return compareBooleans(((Boolean) left).booleanValue(), operator, ((Boolean) right).booleanValue());
    }

    /**
     * EQUALS is the only operator supported for booleans; any other logs and returns null.
     */
    private static Boolean compareBooleans(boolean left, Operator operator, boolean right)
    {
        Log.verbose(TAG, strings[58] + operatorName(operator) + strings[60] + left + strings[57] + right);
        if (operator != Operator.EQUALS) {
            Log.warn(TAG, strings[59] + operator);
            return null;
        }
        return left == right;
    }

    /**
     * Compares the difference against a tolerance of 1e-8. Example: 3.0 against 3.000000001 gives
     * a difference of -1e-9, so EQUALS is true, GREATER_THAN is false and LESS_THAN_OR_EQUAL is
     * true; an operator not listed returns null.
     */
    private static Boolean compareDoubles(double left, Operator operator, double right)
    {
        double threshold;
        Log.verbose(TAG, strings[89] + operatorName(operator) + strings[88] + left + strings[87] + right);
        left = left - right;
        if (operator == Operator.EQUALS) {
            threshold = 1.0E-8d;
            return Math.abs(left) < threshold;
        }
        if (operator == Operator.NOT_EQUALS) {
            threshold = 1.0E-8d;
            return Math.abs(left) > threshold;
        }
        if (operator == Operator.GREATER_THAN) {
            threshold = 1.0E-8d;
            return left > threshold;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            threshold = 1.0E-8d;
            return left > -threshold;
        }
        if (operator == Operator.LESS_THAN) {
            threshold = -1.0E-8d;
            return left < threshold;
        }
        if (operator == Operator.LESS_THAN_OR_EQUAL) {
            threshold = 1.0E-8d;
            return left < threshold;
        }
        return null;
    }

    /**
     * Regex operators work on any strings; other operators are case-insensitive equality for plain
     * strings, or ordering through compareVersions when the source reports a version.
     */
    private static Boolean compareStrings(String left, Operator operator, String right, boolean isVersion)
    {
        Log.verbose(TAG, strings[63] + operatorName(operator) + strings[62] + left + strings[61] + right);
        if (operator == Operator.MATCHES) {
            return matchesRegex(left, right);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(left, right);
            if (matches == null) {
                return null;
            }
            return !matches;
        } else {
            if (!isVersion) {
                if (operator == Operator.EQUALS) {
                    return left.toLowerCase().equals(right.toLowerCase());
                }
                if (operator == Operator.NOT_EQUALS) {
                    return !left.toLowerCase().equals(right.toLowerCase());
                }
                // Ordering operators on non-version strings have no meaning here and are
                // undetermined.
                return null;
            }
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(left, right) == 0;
                }
                if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(left, right) != 0;
                }
                if (operator == Operator.GREATER_THAN) {
                    return compareVersions(left, right) > 0;
                }
                if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(left, right) >= 0;
                }
                if (operator == Operator.LESS_THAN) {
                    return compareVersions(left, right) < 0;
                }
                if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(left, right) <= 0;
                }
                return null;
            } catch (NumberFormatException e) {
                Log.error(TAG, strings[64], e);
                return null;
            }
        }
    }

    /**
     * Uses matches(), so the whole string must fit the pattern, ignoring case: "iPhone" fits
     * "iphone" but "iPhone 12" does not. An invalid pattern gives null, not false.
     */
    private static Boolean matchesRegex(String str, String regex)
    {
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(str).matches();
        } catch (PatternSyntaxException e) {
            Log.error(TAG, strings[3] + regex);
            return null;
        }
    }

    /**
     * Only KeySource conditions have a URL; the key selects a template from the event metadata,
     * and a missing template throws SendFailure rather than returning null.
     */
    private String lookupValue(EventContext eventContext) throws SendFailure, MalformedURLException, UnsupportedEncodingException
    {
        String str = null;
        if (!(valueSource instanceof KeySource)) {
            return null;
        }
        String key = ((KeySource) valueSource).key;
        if (key != null) {
            str = eventContext.getMetadata().getUrlTemplates().get(key);
        }
        if (str == null) {
            throw new SendFailure(strings[84]);
        }
        return buildUrl(str, eventContext.getParameters(), eventContext.getIndex());
    }

    /**
     * Returns null when any placeholder has no value in the map; otherwise appends the index as a
     * query parameter, and new URL throws when the substituted text is not a valid URL.
     */
    public static String buildUrl(String str, Map<String, Object> map, int i) throws MalformedURLException, UnsupportedEncodingException
    {
        String substituted = substitutePlaceholders(str, map);
        if (substituted == null) {
            return null;
        } else return appendQuery(new URL(substituted), strings[53], Integer.toString(i)).toString();
    }

    /**
     * Group 1 of each match names the parameter to insert; the value is URL-encoded with the named
     * charset, and the search restarts on the new string from just past the inserted text.
     */
    static String substitutePlaceholders(String str, Map<String, Object> map) throws UnsupportedEncodingException
    {
        boolean flag = suppressed;
        String result = str;
        Pattern pattern = Pattern.compile(strings[46]);
        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            Object obj = map.get(matcher.group(1));
            // A single unresolved placeholder aborts the whole substitution.
            if (obj == null) {
                return null;
            }
            String encoded = URLEncoder.encode(obj.toString(), strings[47]);
            result = matcher.replaceFirst(encoded);
            // continue searching after the inserted value
            int start = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(result);
            matcher.region(start, result.length());
            if (flag) {
                break;
            }
        }
        return result;
    }

    /**
     * Both name and value are URL-encoded with the named charsets and added after the URL's
     * original text to form a new URL.
     */
    static URL appendQuery(URL url, String str, String str2) throws MalformedURLException, UnsupportedEncodingException
    {
        String query = url.getQuery();
        String suffix = (query != null && query.length() != 0) ? "" : "";

        suffix += URLEncoder.encode(str.toString(), strings[67]) + "" + URLEncoder.encode(str2.toString(), strings[68]);

        return new URL(url.toString() + suffix);
    }

    /**
     * Yields a set with the one expanded URL, or an empty set when the template could not be fully
     * filled or produced an empty string.
     */
    public Set<String> resolveKeys(EventContext context) throws SendFailure, MalformedURLException, UnsupportedEncodingException
    {
        HashSet<String> keys = new HashSet<String>();
        String url = lookupValue(context);
        if (url != null && !url.isEmpty()) {
            keys.add(url);
        }
        return keys;
    }

    /**
     * Walks both strings component by component, each match of NUMBER_PATTERN parsed as an int,
     * and stops at the first difference. A side that runs out of components counts as 0, so if one
     * side gives 1, 2 and the other 1, 2, 0 they compare equal.
     */
    static int compareVersions(String left, String right)
    {
        boolean flag = suppressed;
        Matcher matcher = NUMBER_PATTERN.matcher(left);
        Matcher matcher2 = NUMBER_PATTERN.matcher(right);
        boolean find = true;
        boolean find2 = true;
        while (find || find2) {
            find = matcher.find();
            int parseInt = find ? Integer.parseInt(matcher.group()) : 0;
            find2 = matcher2.find();
            int parseInt2 = find2 ? Integer.parseInt(matcher2.group()) : 0;
            if (parseInt < parseInt2) {
                return -1;
            }
            if (parseInt > parseInt2) {
                return 1;
            }
            if (flag) {
                break;
            }
        }
        return 0;
    }

    /**
     * Three-valued membership: a match makes it found, a null entry or an incomparable pair makes
     * it unknown, and a later match still wins. Example with list ["a", null, "b"]: operand "b"
     * gives IN true, operand "c" ends unknown and returns null.
     */
    private Boolean evaluateInList(Object operand, boolean isVersion)
    {
        boolean flag = suppressed;
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Object> list = (List) value;

        if (operand == null) {
            Log.info(TAG, strings[31]);
            return null;
        }
        Log.verbose(TAG, strings[33] + operatorName(operator) + strings[29] + operand + strings[27] + list);
        Boolean found = Boolean.FALSE;
        for (Object obj : list) {
            if (obj == null) {
                found = null;
                Log.verbose(TAG, strings[32] + operand + strings[26]);
                continue;
            }
            // Plain equals is tried first; compareValues then catches coerced matches such as
            // operand 5 against "5".
            if (operand.equals(obj)) {
                found = Boolean.TRUE;
                Log.verbose(TAG, strings[30] + operand + strings[28] + obj);
                if (!flag) {
                    break;
                }
            }
            Boolean equal = compareValues(operand, Operator.EQUALS, obj, isVersion);
            if (equal == null) {
                found = null;
                continue;
            }
            if (equal) {
                found = Boolean.TRUE;
                if (!flag) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        if (found == null) {
            return null;
        }
        // Only IN and NOT_IN are meaningful for lists; any other operator returns null even after
        // the scan.
        if (operator == Operator.NOT_IN) {
            return !found;
        }
        if (operator == Operator.IN) {
            return found;
        }
        return null;
    }

    /**
     * True when the operand set and the stored set share any element by equals. Stored members are
     * strings, so an operand element must be the same string to count.
     */
    private Boolean evaluateIntersects(Object operand)
    {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        Set<Object> set = (Set) value;
        if (operand == null) {
            Log.info(TAG, strings[4]);
            return null;
        }
        Log.verbose(TAG, strings[7] + operatorName(operator) + strings[5] + operand + strings[6] + set);
        Set<Object> operandSet = (Set) operand;
        // Copied so retainAll does not modify the unmodifiable stored set.
        HashSet<Object> hashSet = new HashSet<Object>(set);
        hashSet.retainAll(operandSet);
        return new Boolean(!hashSet.isEmpty());
    }

    /**
     * The operand is a list of maps; the condition holds as soon as one map compares at or above
     * the stored map under default ComparisonOptions. An empty list gives false.
     */
    private Boolean evaluateListMatch(Object operand)
    {
        boolean flag = suppressed;
        if (type != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.MATCHES_ANY) {
            Log.info(TAG, strings[48] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        Map<String, Object> value = (Map) this.value;
        List<Map> list = (List) operand;
        if (operand == null) {
            Log.info(TAG, strings[51]);
            return null;
        }
        Log.verbose(TAG, strings[50] + operatorName(operator) + strings[49] + operand + strings[52] + value);
        ValueComparator valueComparator = new ValueComparator(value);
        for (Map map : list) {
            if (valueComparator.compare(new ValueComparator(map), new ComparisonOptions()) >= 0) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * Combines child results with three-valued logic; an empty or missing child list is
     * undetermined.
     */
    private Boolean evaluateGroup(EventContext context)
    {
        boolean flag = suppressed;
        if (type != ValueType.GROUP) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Condition> list = (List) value;
        if (list.size() < 1) {
            Log.debug(TAG, strings[11]);
            return null;
        }
        // A false child settles AND at once; otherwise any null child makes the result null.
        // Example: [true, null, true] gives null, [null, false] gives false.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition child : list) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean childResult = child.evaluate(context);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (!childResult) {
                    result = Boolean.FALSE;
                    if (!flag) {
                        return result;
                    }
                }
                if (flag) {
                    return result;
                }
            }
            return result;
        }
        // Mirror of AND: a true child settles OR at once, and a null child otherwise turns false
        // into null.
        if (operator == Operator.OR) {
            Boolean result = Boolean.FALSE;
            for (Condition child : list) {
                if (child == null) {
                    result = null;
                    continue;
                }
                Boolean childResult = child.evaluate(context);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (childResult) {
                    result = Boolean.TRUE;
                    if (!flag) {
                        return result;
                    }
                }
                if (flag) {
                    return result;
                }
            }
            return result;
        }
        // NOT needs exactly one child and propagates undetermined instead of negating it.
        if (operator == Operator.NOT) {
            if (list.size() != 1) {
                Log.error(TAG, strings[13]);
                return null;
            }
            Condition child = list.get(0);
            if (child == null) {
                return null;
            }
            Boolean childResult = child.evaluate(context);
            if (childResult == null) {
                return null;
            }
            return !childResult;
        }
        // IS_DETERMINED and IS_UNDETERMINED turn an undetermined child into a definite answer, so
        // after the size check they never return null.
        if (operator != Operator.IS_UNDETERMINED && operator != Operator.IS_DETERMINED) {
            return null;
        }
        if (list.size() != 1) {
            Log.error(TAG, strings[12] + operatorName(operator) + strings[14]);
            return null;
        }
        // a child that cannot be evaluated counts as undetermined
        Condition child = list.get(0);
        if (child == null) {
            return operator == Operator.IS_UNDETERMINED;
        }
        Boolean childResult = child.evaluate(context);
        if (childResult == null) {
            return operator == Operator.IS_UNDETERMINED;
        }
        return operator != Operator.IS_UNDETERMINED;
    }

    /**
     * value is the key to look up; a missing or non-string value is treated as an absent key, so
     * the negative checks hold and the positive checks fail.
     */
    private Boolean evaluateWithMatcher(ValueLookup lookup)
    {
        if (value != null && (value instanceof String)) {
            if (operator == Operator.IS_NULL) {
                return fetchValue((String) value, lookup) == null;
            }
            if (operator == Operator.IS_NOT_NULL) {
                return fetchValue((String) value, lookup) != null;
            }
            if (operator == Operator.EXISTS) {
                return hasValue((String) value, lookup);
            }
            if (operator == Operator.NOT_EXISTS) {
                return !hasValue((String) value, lookup);
            }
            // These two operators test whether the stored string names a known operator, not a
            // value in the lookup.
            if (operator == Operator.IS_SUPPORTED_OPERATOR) {
                return parseOperator((String) value) != Operator.UNSUPPORTED;
            }
            if (operator == Operator.IS_UNSUPPORTED_OPERATOR) {
                return parseOperator((String) value) == Operator.UNSUPPORTED;
            }
            Log.warn(TAG, strings[16] + operatorName(operator));
            return null;
        } else if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.IS_UNSUPPORTED_OPERATOR) {
            return Boolean.TRUE;
        } else {
            if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.IS_SUPPORTED_OPERATOR) {
                return Boolean.FALSE;
            }
            Log.warn(TAG, strings[15] + operatorName(operator));
            return null;
        }
    }

    /**
     * Only valid for the four operand-based types; GROUP and LOOKUP conditions throw here, so
     * callers must check type first.
     */
    private Object resolveOperand(EventContext context)
    {
        Object operand;
        if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            operand = valueSource.getValue(context);
            if (operand == null) {
                // Lets the source react when it has no value for this event before null is
                // returned.
                valueSource.onMissingValue();
            }
            return operand;
        } else throw new IllegalStateException(strings[56]);
    }

    /**
     * Calls get only after contains succeeds; a RuntimeException from get is logged and treated as
     * a null value.
     */
    private static Object fetchValue(String str, ValueLookup lookup)
    {
        if (hasValue(str, lookup)) {
            try {
                Object result = lookup.get(str);
                if (result == null) {
                    Log.debug(TAG, strings[10] + str);
                }
                return result;
            } catch (RuntimeException e) {
                Log.error(TAG, strings[8] + str, e);
                Log.debug(TAG, strings[9] + str);
                return null;
            }
        } else return null;
    }

    private static boolean hasValue(String str, ValueLookup lookup)
    {
        boolean contains = lookup.contains(str);
        if (!contains) {
            Log.debug(TAG, strings[55] + str + strings[54]);
        }
        return contains;
    }

    /**
     * Never returns null for an unknown name; it returns UNSUPPORTED and logs it.
     */
    static Operator parseOperator(String str)
    {
        Operator fromString = Operator.fromString(str);
        if (fromString == Operator.UNSUPPORTED) {
            Log.info(TAG, strings[86] + str + strings[85]);
        }
        return fromString;
    }

    static String operatorName(Operator operator)
    {
        if (operator == Operator.UNSUPPORTED) {
            Log.warn(TAG, strings[18] + operator + strings[17]);
        }
        return operator.toString();
    }

    /**
     * Falls back to INVALID for operators with no entry in OPERATOR_TYPES.
     */
    static ValueType typeOf(Operator operator)
    {
        if (OPERATOR_TYPES.containsKey(operator)) {
            return OPERATOR_TYPES.get(operator);
        }
        Log.warn(TAG, strings[65] + operator + strings[66]);
        return ValueType.INVALID;
    }

    // Decodes an entry of the encoded string table.
    private static String decode(String str)
    {
        // Each char is XORed with a mask chosen by its index modulo 5, so the same mask sequence
        // restarts every five characters and applying it twice returns the input.
        char[] chars = str.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // interned so equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads; strings and OPERATOR_TYPES must be filled here before
        // fromJson or any evaluator reads them.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to the 90 entries the indices used in this class refer to, from 0 to 89.
        strings = new String[90];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        // Every operator not listed here becomes INVALID through typeOf.
        OPERATOR_TYPES.put(Operator.EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.IS_TRUE, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.MATCHES_ANY, ValueType.MAP);
        OPERATOR_TYPES.put(Operator.IN, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.INTERSECTS, ValueType.SET);
        OPERATOR_TYPES.put(Operator.AND, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.OR, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.NOT, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.IS_UNDETERMINED, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.IS_DETERMINED, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.IS_NULL, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.IS_NOT_NULL, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.EXISTS, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.NOT_EXISTS, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.IS_SUPPORTED_OPERATOR, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.IS_UNSUPPORTED_OPERATOR, ValueType.LOOKUP);
        // Used by compareVersions to pick out the numeric components of a version string.
        NUMBER_PATTERN = Pattern.compile(decode(""));
    }
}
