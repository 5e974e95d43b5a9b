/*
 * Parses an experiment description from a JSON object into an immutable value and writes it back
 * out with toJson. Parsing checks the version, key and tags, and hands targeting, conditions and
 * each nested component, variable, event and action to that type's own fromJson. Every JSON key
 * comes from a static string table that the static initializer fills once when the class loads, so
 * both parsing and writing depend on it. The object gives its priority, tags and two rule lists to
 * rule evaluation. It is also a visitable tree root whose children are the nested lists, which
 * findById, getAllItems, collectTests and collectSections walk through visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one experiment's settings. Every list is copied at construction and wrapped unmodifiable,
 * so callers of the getters cannot change it, and later edits to the lists passed in do not show
 * here.
 */
public class ExperimentConfig extends ConfigNode implements RuleSource, Visitable {
   private final int version;
   private final String key;
   private final int priority;
   /**
    * Optional tags; may be empty, in which case toJson leaves out their array entirely.
    */
   private final List<String> extraTags;
   /**
    * Required tags: fromJson rejects an empty list and any null or empty entry, so a parsed object
    * always has at least one non-empty tag.
    */
   private final List<String> tags;
   private final TargetingConfig targeting;
   private final ConditionConfig conditions;
   private final List<ComponentConfig> components;
   private final List<VariableConfig> variables;
   private final List<EventConfig> events;
   private final List<ActionConfig> actions;
   /**
    * JSON key names indexed by slot, filled by the static initializer before any method can run.
    */
   private static final String[] strings;

   /**
    * Only fromJson calls this; copying each list into a new ArrayList makes the stored lists
    * snapshots of the arguments.
    */
   private ExperimentConfig(int version, String key, int priority, List<String> extraTags, List<String> tags, TargetingConfig targeting, ConditionConfig conditions, List<ComponentConfig> components, List<VariableConfig> variables, List<EventConfig> events, List<ActionConfig> actions) {
      this.version = version;
      this.key = key;
      this.priority = priority;
      this.extraTags = Collections.unmodifiableList(new ArrayList(extraTags));
      this.tags = Collections.unmodifiableList(new ArrayList(tags));
      this.targeting = targeting;
      this.conditions = conditions;
      this.components = Collections.unmodifiableList(new ArrayList(components));
      this.variables = Collections.unmodifiableList(new ArrayList(variables));
      this.events = Collections.unmodifiableList(new ArrayList(events));
      this.actions = Collections.unmodifiableList(new ArrayList(actions));
   }

   /**
    * Fails with ConditionException when the version is not 4, the key is null or empty, or the
    * tags array is empty or holds an empty entry; a missing optional array yields an empty list.
    * Any throwable, including JSONException for a missing required field, is passed on unchanged
    * by rethrow rather than wrapped.
    */
   public static ExperimentConfig fromJson(JSONObject json, ApptimizeContext context) {
      try {
         boolean flag = RuntimeFlags.enabled;
         int version = json.getInt(strings[16]);
         // Only format version 4 is accepted; a value of 3 or 5 fails before the key or anything
         // else is read.
         if(version != 4) {
            throw new ConditionException(strings[20]);
         } else {
            String key = json.getString(strings[14]);
            if(key != null && !"".equals(key)) {
               int priority = json.getInt(strings[15]);
               ArrayList extraTags = new ArrayList();
               // optJSONArray returns null when the key is absent or not an array, so extra tags
               // are optional, whereas getJSONArray for the tags below throws instead.
               JSONArray extraTagsJson = json.optJSONArray(strings[13]);
               if(extraTagsJson != null) {
                  for(int index = 0; index != extraTagsJson.length(); ++index) {
                     extraTags.add(extraTagsJson.getString(index));
                     if(flag) {
                        Log.enabled = !Log.enabled;
                        break;
                     }
                  }
               }

               ArrayList tags = new ArrayList();
               JSONArray tagsJson = json.getJSONArray(strings[19]);
               int tagIndex = 0;

               // The index advances only after a valid tag and an invalid one throws, so each pass
               // either moves forward or leaves the loop.
               while(tagIndex != tagsJson.length()) {
                  String tag = tagsJson.getString(tagIndex);
                  if(tag != null && !"".equals(tag)) {
                     tags.add(tag);
                     ++tagIndex;
                     if(flag) {
                        break;
                     }
                  } else {
                     throw new ConditionException(strings[21]);
                  }
               }

               // Reached when the tags array exists but is empty, e.g. [] gives zero tags and is
               // rejected.
               if(tags.size() == 0) {
                  throw new ConditionException(strings[9]);
               } else {
                  // Targeting and conditions are read from the same top-level object, matching
                  // toJson, where writeTo puts their fields straight into it.
                  TargetingConfig targeting = TargetingConfig.fromJson(json, context);
                  ConditionConfig conditions = ConditionConfig.fromJson(json, context);
                  ArrayList components = new ArrayList();
                  // Each nested array is optional, but every element present must be a JSON
                  // object, since getJSONObject throws otherwise.
                  JSONArray componentsJson = json.optJSONArray(strings[18]);
                  if(componentsJson != null) {
                     for(int index = 0; index != componentsJson.length(); ++index) {
                        components.add(ComponentConfig.fromJson(componentsJson.getJSONObject(index), context));
                        if(flag) {
                           break;
                        }
                     }
                  }

                  ArrayList variables = new ArrayList();
                  JSONArray variablesJson = json.optJSONArray(strings[11]);
                  if(null != variablesJson) {
                     for(int index = 0; index != variablesJson.length(); ++index) {
                        variables.add(VariableConfig.fromJson(variablesJson.getJSONObject(index), context));
                        if(flag) {
                           break;
                        }
                     }
                  }

                  ArrayList events = new ArrayList();
                  JSONArray eventsJson = json.optJSONArray(strings[12]);
                  if(eventsJson != null) {
                     for(int index = 0; index != eventsJson.length(); ++index) {
                        events.add(EventConfig.fromJson(eventsJson.getJSONObject(index), context));
                        if(flag) {
                           break;
                        }
                     }
                  }

                  ArrayList actions = new ArrayList();
                  JSONArray actionsJson = json.optJSONArray(strings[17]);
                  if(actionsJson != null) {
                     int index = 0;

                     while(index < actionsJson.length()) {
                        actions.add(ActionConfig.fromJson(actionsJson.getJSONObject(index), context));
                        ++index;
                        if(flag) {
                           break;
                        }
                     }
                  }

                  return new ExperimentConfig(version, key, priority, extraTags, tags, targeting, conditions, components, variables, events, actions);
               }
            } else {
               throw new ConditionException(strings[10]);
            }
         }
      } catch (Throwable thrown) {
         // rethrow itself throws, so the throw statement here only marks that this path ends.
         throw rethrow(thrown);
      }
   }

   @Override
   public JSONObject toJson() throws JSONException {
      boolean flag = RuntimeFlags.enabled;
      JSONObject json = new JSONObject();
      json.put(strings[1], this.version);
      json.put(strings[8], this.key);
      json.put(strings[3], this.priority);
      if(!this.extraTags.isEmpty()) {
         JSONArray extraTagsJson = new JSONArray();
         Iterator<String> extraTagIterator = this.extraTags.iterator();

         while(extraTagIterator.hasNext()) {
            extraTagsJson.put(extraTagIterator.next());
            if(flag) {
               break;
            }
         }

         json.put(strings[4], extraTagsJson);
      }

      JSONArray tagsJson = new JSONArray();
      Iterator<String> tagIterator = this.tags.iterator();

      while(tagIterator.hasNext()) {
         tagsJson.put(tagIterator.next());
         if(flag) {
            break;
         }
      }

      json.put(strings[2], tagsJson);
      this.targeting.writeTo(json);
      this.conditions.writeTo(json);
      // One array variable is reused for every nested list; each block assigns a fresh JSONArray
      // before filling it.
      JSONArray array;
      if(!this.components.isEmpty()) {
         array = new JSONArray();
         Iterator<ComponentConfig> componentIterator = this.components.iterator();

         while(componentIterator.hasNext()) {
            array.put(componentIterator.next().toJson());
            if(flag) {
               break;
            }
         }

         json.put(strings[0], array);
      }

      if(!this.variables.isEmpty()) {
         array = new JSONArray();
         Iterator<VariableConfig> variableIterator = this.variables.iterator();

         while(variableIterator.hasNext()) {
            array.put(variableIterator.next().toJson());
            if(flag) {
               break;
            }
         }

         json.put(strings[6], array);
      }

      if(!this.events.isEmpty()) {
         array = new JSONArray();
         Iterator<EventConfig> eventIterator = this.events.iterator();

         while(eventIterator.hasNext()) {
            array.put(eventIterator.next().toJson());
            if(flag) {
               break;
            }
         }

         json.put(strings[7], array);
      }

      if(!this.actions.isEmpty()) {
         array = new JSONArray();
         Iterator<ActionConfig> actionIterator = this.actions.iterator();

         while(actionIterator.hasNext()) {
            array.put(actionIterator.next().toJson());
            if(flag) {
               break;
            }
         }

         json.put(strings[5], array);
      }

      return json;
   }

   @Override
   public int getPriority() {
      return this.priority;
   }

   @Override
   public List<String> getTags() {
      return this.tags;
   }

   /**
    * Primary rules come from the targeting section and secondary rules from the conditions
    * section.
    */
   @Override
   public List<Condition> getPrimaryRules() {
      return this.targeting.getConditions();
   }

   @Override
   public List<Condition> getSecondaryRules() {
      return this.conditions.getConditions();
   }

   public List<ActionConfig> getActions() {
      return this.actions;
   }

   /**
    * Returns whatever the callback stored in the reference during the visit, or null if it stored
    * nothing.
    */
   public TestNode findById(long id) {
      AtomicReference<TestNode> reference = new AtomicReference<>();
      this.accept(new SingleResultVisitor(new FindByIdCallback(this, id, reference)));
      return reference.get();
   }

   @Override
   public List<ConfigItem> getAllItems() {
      ArrayList items = new ArrayList();
      // The collector appends into this local list, which is returned as is and stays modifiable,
      // unlike the getters' lists.
      this.accept(new CollectingVisitor(new ItemCollector(this, items)));
      return items;
   }

   public List<EventConfig> getEvents() {
      return this.events;
   }

   public List<TestNode> collectTests() {
      ArrayList tests = new ArrayList();
      this.accept(new CollectingVisitor(new TestCollector(this, tests)));
      return tests;
   }

   public List<SectionNode> collectSections() {
      ArrayList sections = new ArrayList();
      this.accept(new CollectingVisitor(new SectionCollector(this, sections)));
      return sections;
   }

   @Override
   public boolean accept(NodeVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<Visitable> getChildren() {
      // Children keep a fixed order: components, variables, events, then actions. Each call builds
      // a new unmodifiable list.
      ArrayList children = new ArrayList();
      children.addAll(this.components);
      children.addAll(this.variables);
      children.addAll(this.events);
      children.addAll(this.actions);
      return Collections.unmodifiableList(children);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // XOR-decodes the obfuscated string table
   static {
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[22];

      // Each slot is decoded on its own; the mask repeats every five characters, so index 7 uses
      // the same mask as index 2.
      for(int slot = 0; slot < decoded.length; ++slot) {
         char[] chars = encoded[slot].toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int mask;
            switch(index % 5) {
            case 0:
               mask = 30;
               break;
            case 1:
               mask = 94;
               break;
            case 2:
               mask = 117;
               break;
            case 3:
               mask = 1;
               break;
            default:
               mask = 84;
            }

            chars[index] = (char)(chars[index] ^ mask);
         }

         // Interning makes equal key strings share one instance.
         decoded[slot] = (new String(chars)).intern();
      }

      strings = decoded;
   }
}
