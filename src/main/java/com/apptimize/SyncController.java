/*
 * Evaluates experiment configurations, keeps the resulting ResultSnapshot, and reports changes to
 * an event handler built over reflectively registered methods. It holds a base StateStore and a
 * default StateStore and points currentState at one of them. While the two differ, incoming
 * updates are only stored on the base state. Otherwise they pass through queueUpdate and the
 * update listeners to applyUpdate and processUpdate. processUpdate runs the visitor pipelines,
 * then persistSnapshot and publishResult. The snapshot, currentState and refreshCount are guarded
 * by this object's monitor, but commitUpdate and restoreBaseState call the manager and event
 * handler after releasing it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * The SyncController processes experiment updates.
 *
 */
public class SyncController implements Clock
{
    /**
     * The state currently in use.
     */
    StateStore currentState;

    /**
     * Registered {@link ResultsListener}s.
     */
    List<ResultsListener> observers = new CopyOnWriteArrayList<ResultsListener>();

    /**
     * Set to the class's simple name at the end of the static initializer.
     */
    static final String logTag;
    /**
     * Filled once by the static initializer; entries are picked by index for log texts and
     * event-handler message names.
     */
    private static final String[] messages;
    private final ExperimentManager manager;
    /**
     * The store handed to the constructor; restoreBaseState returns to it, and isStateSwapped
     * compares currentState against it by reference.
     */
    private final StateStore baseState;
    /**
     * Built over the default-state storage in the constructor; commitUpdate switches to it and
     * saves it.
     */
    private final StateStore defaultState;
    final ApptimizeContext config;
    private final GoalReporter reporter;
    private final IdProvider idProvider;
    private final List<UpdateListener> sources;
    private final String sessionId;
    final String appKey;
    private Storage snapshotStorage;
    private TagProvider tagProvider;
    /**
     * Created in the constructor from the registered methods; every outgoing notification goes
     * through it.
     */
    private EventHandler rpcClient;

    /**
     * Stays null until restoreSnapshot, persistSnapshot or loadSnapshot assigns it, so readers
     * must handle null.
     */
    private ResultSnapshot snapshot;

    /**
     * Counts refresh requests while swapped; commitUpdate resets it to 0, and restoreBaseState
     * leaves it as it is.
     */
    private int refreshCount = 0;

    static
    {
        // message table, stored XOR-encoded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded character by character, and the result keeps the same index in
        // messages.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++)
            {
                int mask;
                // The mask repeats every five characters, so a character at position 7 uses the
                // same mask as position 2, since 7 % 5 == 2.
                switch (position % 5)
                {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interning gives equal decoded texts a single shared String instance.
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
        logTag = SyncController.class.getSimpleName();
    }

    public SyncController(StateStore state,
                          Storage snapshotStorage, Storage defaultStateStorage, List<UpdateListener> sources,
                          ExperimentManager manager, GoalReporter reporter, IdProvider idProvider,
                          String appKey, String sessionId, ApptimizeContext config, TagProvider tagProvider)
    {
        this.currentState = state;
        baseState = state;
        this.snapshotStorage = snapshotStorage;
        this.sources = sources;
        this.manager = manager;
        this.reporter = reporter;
        this.idProvider = idProvider;
        this.appKey = appKey;
        this.sessionId = sessionId;
        this.config = config;
        this.tagProvider = tagProvider;

        // messages must already be filled here, which the static initializer guarantees before any
        // instance exists.
        Log.debug(logTag, messages[4]);

        // The trailing true is passed only for this store, which marks it apart from the base
        // state built by the caller.
        defaultState = new StateStore(defaultStateStorage, config, true);

        // start in the default state, if it holds a record
        if (defaultState.getRecord() != null)
        {
            // From here on isStateSwapped reports true, because currentState no longer refers to
            // baseState.
            currentState = defaultState;
            defaultState.refresh();
        }

        // Each registration pairs a message-table name with a declared method of this class found
        // by its parameter types. If a lookup fails, the error is only logged and construction
        // still completes.
        try
        {
            // register the methods the event handler may invoke
            rpcClient = new EventHandlerBuilder(this)
                    .register(messages[0],
                            SyncController.class.getDeclaredMethod("",
                                    Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(messages[1], SyncController.class.getDeclaredMethod(""))
                    .register(messages[3], SyncController.class.getDeclaredMethod("", Map.class))
                    .build(config.getOptions());
        }
        catch (NoSuchMethodException e)
        {
            Log.error(logTag, messages[2], e);
        }
    }

    @Override
    public synchronized long currentTime()
    {
        // The value is an Adler32 checksum over the serialized experiment ids followed by the
        // event names, not a clock reading. Swapping the two update calls would change the result.
        Adler32 adler = new Adler32();
        Set<Long> experimentIds = new HashSet<>();
        Set<String> eventNames = new HashSet<>();
        // With no snapshot yet, both sets stay empty, so the checksum covers two serialized empty
        // sets.
        if (snapshot != null)
        {
            experimentIds = snapshot.getExperimentIds();
            eventNames = snapshot.getEventNames();
        }

        CompressionUtil.update(adler, CompressionUtil.serialize(experimentIds));
        CompressionUtil.update(adler, CompressionUtil.serialize(eventNames));
        return adler.getValue();
    }

    /**
     * Clock lifecycle hooks have no work to do here.
     */
    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void reset()
    {
    }

    /**
     * Receives a new configuration update.
     */
    public synchronized void submitUpdate(ExperimentConfig update,
                             String id,
                             String altId,
                             ConfigSnapshot previousResult,
                             Set<Long> restoredExperimentIds,
                             EvalContext evalContext)
    {
        // While swapped, the update is stored as the base state's record without being evaluated,
        // so it takes effect only after restoreBaseState.
        if (isStateSwapped())
        {
            ConfigRecord newRecord = new ConfigRecord(sessionId,
                                             id, altId, config.getTaskRunner().getTimestamp(),
                                             update, restoredExperimentIds);
            baseState.setRecord(newRecord);
        }
        else
        {
            // false keeps the priority, id and key check of needsUpdate in force.
            queueUpdate(update, id, altId, false, previousResult, restoredExperimentIds, evalContext);

        }
    }

    public synchronized void loadSnapshot(final ConfigSnapshot previousResult,
                                 Set<Long> restoredExperimentIds,
                                 EvalContext evalContext,
                                 final Runnable callback)
    {
        final ConfigRecord storedRecord = currentState.getRecord();
        // With nothing stored, the callback runs at once on the calling thread while this object's
        // lock is still held.
        if (storedRecord == null)
        {
            Log.info(logTag, messages[11]);
            callback.run();
            return;
        }

        final ExperimentConfig experiment = storedRecord.getConfig();
        // experiment is declared as ExperimentConfig, so this test fails only when getConfig
        // returned null.
        if (experiment instanceof ExperimentConfig)
        {
            dispatchHandler(experiment,
                    new ApplyUpdateTask(this, experiment, previousResult, storedRecord, restoredExperimentIds, evalContext, callback));
        }
        else
        {
            // Without a config, the last saved snapshot is reloaded from storage before the
            // listeners are run.
            snapshot = SnapshotLoader.load(snapshotStorage.load(), config);
            dispatchHandler(experiment,
                    new DefaultStateTask(this, callback));
        }
    }

    synchronized void applyUpdate(ExperimentConfig update,
                           ConfigSnapshot previousResult,
                           ConfigRecord storedRecord,
                           Set<Long> restoredExperimentIds,
                           EvalContext evalContext)
    {
        // The comparison uses the record of whichever state is current now, which may have changed
        // since the update was queued.
        ConfigRecord mostRecentData = getCurrentRecord();
        // If the data wasn't out of date, process it
        if (mostRecentData == null || mostRecentData.getConfig().getPriority() <= update.getPriority())
        {
            processUpdate(update,
                          previousResult,
                          storedRecord,
                          restoredExperimentIds,
                          evalContext);
        }
    }

    /**
     * Create a {@link Runnable} that runs the listeners through a {@link ListenerTask}.
     *
     * @return a {@link Runnable} that will operate on the {@link UpdateListener}s
     */
    static Runnable createListenerTask(ExperimentConfig update, ListenerList<UpdateListener> listeners, Runnable finalAction)
    {
        // Package-private and static, so callers outside this class can build the same listener
        // pass.
        return new ListenerTask(listeners, finalAction, update);
    }

    /**
     * Create a {@link Runnable} that runs the listeners through a {@link NotifyTask}.
     *
     * @return a {@link Runnable} that will operate on the {@link UpdateListener}s
     */
    private static Runnable createNotifyTask(ExperimentConfig update, ListenerList<UpdateListener> listeners, final Runnable finalAction)
    {
        return new NotifyTask(listeners, finalAction, update);
    }

    /**
     * Run the listener task over all of the sources.
     *
     * @param update {@link ExperimentConfig} corresponding to our config version
     */
    private void notifyListeners(ExperimentConfig update, final Runnable finalAction)
    {
        // The task runs on the calling thread, so a synchronized caller still holds the lock while
        // the listeners run.
        createListenerTask(update, ListenerList.of(sources), finalAction).run();
    }

    /**
     * Run the notify task over all of the sources.
     *
     * @param update {@link ExperimentConfig} corresponding to our config version
     */
    private void dispatchHandler(ExperimentConfig update, final Runnable finalAction)
    {
        // Same as notifyListeners but uses NotifyTask, and it also runs synchronously on the
        // calling thread.
        createNotifyTask(update, ListenerList.of(sources), finalAction).run();
    }

    synchronized void requestRefresh()
    {
        // Counting happens only when refreshing is enabled and the default state is active.
        if (config.getOptions().isRefreshEnabled() &&
            isStateSwapped())
        {
            refreshCount++;
            // the second request returns to the base state
            if (refreshCount == 2)
            {
                restoreBaseState();
            }
            else if (refreshCount == 1)
            {
                currentState.refresh();
            }
        }
    }

    public void commitUpdate(ExperimentConfig update)
    {
        // Only the state switch is locked; applying the config and sending the message below
        // happen outside the lock.
        synchronized (this)
        {
            // set the state to default
            refreshCount = 0;

            Log.debug(logTag, messages[5]);
            currentState = defaultState;
            // The default state is refreshed and saved before the config is applied, so the stored
            // default matches what is about to run.
            defaultState.refresh();
            defaultState.save();
        }

        manager.applyConfig(update, "", null, true);

        try
        {
            // notify the event handler
            rpcClient.send(messages[7], currentTime(), JsonMapper.toMap(update.toJson()));
        }
        catch (JSONException e)
        {
            Log.warn(logTag, messages[6], e);
            config.getErrorReporter().report(ErrorCategory.PARSING, e);
        }
    }

    public void restoreBaseState()
    {
        ConfigRecord storedRecord = null;
        ExperimentConfig storedConfig = null;
        synchronized (this)
        {
            // switch back to the base state
            currentState.refresh();
            currentState = baseState;
            storedRecord = currentState.getRecord();
            if (storedRecord != null)
            {
                storedConfig = storedRecord.getConfig();
            }
        }

        // This test is false only when the base state has no record or that record has no config,
        // and then nothing is applied.
        if (storedConfig instanceof ExperimentConfig)
        {
            manager.applyConfig(storedConfig, storedRecord.getId(), storedRecord.getAltId(), true);
        }

        // The event handler is told about the return to the base state even when no config was
        // applied.
        this.rpcClient.send(messages[13], currentTime(), new Object[]{null});
    }

    public void handleResponse(Map<Object,Object> response)
    {
        // A null response means returning to the base state rather than committing anything.
        if (response == null)
        {
            restoreBaseState();
            return;
        }

        ExperimentConfig update = null;
        try
        {
            update = ExperimentConfig.fromJson(JsonMapper.toJsonObject(response), this.config);
        }
        catch (JSONException e)
        {
            Log.warn(logTag, messages[10], e);
            this.config.getErrorReporter().report(ErrorCategory.PARSING, e);
        }

        // When parsing fails, update stays null and the current state is left untouched.
        if (update != null)
        {
            commitUpdate(update);
        }
    }

    synchronized void queueUpdate(ExperimentConfig update,
                                  String id,
                                  String altId,
                                  boolean overrideRankCheck,
                                  ConfigSnapshot previousResult,
                                  Set<Long> restoredExperimentIds,
                                  EvalContext evalContext)
    {
        ConfigRecord previousState = currentState.getRecord();

        // The record is built whichever branch is taken, using the task runner's timestamp.
        ConfigRecord newRecord = new ConfigRecord(sessionId, id, altId,
                                         config.getTaskRunner().getTimestamp(),
                                         update, restoredExperimentIds);

        // overrideRankCheck skips needsUpdate entirely, so the update is always sent through the
        // listeners.
        if (overrideRankCheck             ||
            needsUpdate(previousState, newRecord))
        {
            int rank = update.getPriority();
            // The listeners run first, and the QueuedUpdateTask built with the update's priority
            // is their final action.
            notifyListeners(update,
                            new QueuedUpdateTask(this, rank, newRecord, update, previousResult,
                                                      restoredExperimentIds, evalContext));
        }
        else
        {
            // When no update is needed, the stored record is replaced without notifying the
            // listeners or evaluating the config again.
            currentState.setRecord(newRecord);
        }
    }

    /**
     * Convert a map of variables into a map of JSON maps
     * @param variableMap a map of String->Variable
     */
    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, Variable> variableMap) throws JSONException
    {
        // Each variable is serialized separately; the first JSONException aborts the whole
        // conversion.
        Map<String, Map<Object, Object>> result = new HashMap<>();
        for (Map.Entry<String, Variable> e : variableMap.entrySet())
        {
            result.put(e.getKey(), JsonMapper.toMap(e.getValue().toJson()));
        }
        return result;
    }

    /**
     * Convert a json map into a variable map
     */
    private Map<String, Variable> fromJsonMap(Map<String, Map<Object, Object>> jsonMap) throws JSONException
    {
        Map<String, Variable> result = new HashMap<>();
        for (Map.Entry<String, Map<Object,Object>> e : jsonMap.entrySet())
        {
            try
            {
               // A parsed value that is not a Variable raises ClassCastException, which is
               // rethrown as JSONException so callers handle a single exception type.
               result.put(e.getKey(), (Variable) VariableParser.parse(JsonMapper.toJsonObject(e.getValue()), config));
            } catch (ClassCastException cce)
            {
                throw new JSONException(cce.getMessage());
            }
        }
        return result;
    }

    private synchronized void restoreSnapshot(Map<Object,Object> experimentJson,
                              Map<String,Map<Object,Object>> jsonVariablesJson,
                              Map<String,Map<Object,Object>> jsonSimpleVariablesJson,
                              Map<String,Long> jsonCountersJson,
                              Set<Long> knownExperiments,
                              Set<String> knownEventNames,
                              List<Object> jsonActionsJson)
    {
        try
        {
            // snapshot is assigned only after every conversion has succeeded, so a parse failure
            // keeps the previous snapshot.
            snapshot = new ResultSnapshot(ConfigRecord.fromJson(JsonMapper.toJsonObject(experimentJson), config),
                                   fromJsonMap(jsonVariablesJson),
                                   fromJsonMap(jsonSimpleVariablesJson),
                                   jsonCountersJson,
                                   knownExperiments,
                                   knownEventNames,
                                   Action.fromJson(JsonMapper.toJsonArray(jsonActionsJson)));
        }
        catch (ConditionException e)
        {
            Log.warn(logTag, messages[9], e);
            config.getErrorReporter().report(ErrorCategory.PARSING, e);
        }
        catch (JSONException e)
        {
            Log.warn(logTag, messages[8], e);
            config.getErrorReporter().report(ErrorCategory.PARSING, e);
        }
    }

    /**
     * Saves the current configuration state to {@link #snapshot} and sends it to the event handler.
     */
    private synchronized void
    persistSnapshot(ConfigRecord newState,
                Map<String,Variable> variableMap,
                Map<String,Variable> simpleVariableMap,
                Map<String,Long> countersMap,
                Set<Long> knownExperiments,
                Set<String> knownEventNames,
                List<Action> actions)
    {
        // The snapshot is replaced before sending, so the currentTime() call in the send, which
        // re-enters this lock, already checksums the new ids and event names.
        snapshot = new ResultSnapshot(newState,
                               variableMap,
                               simpleVariableMap,
                               countersMap,
                               knownExperiments,
                               knownEventNames,
                               actions);

        try
        {
            rpcClient.send(messages[15],
                                     currentTime(),
                                    JsonMapper.toMap(newState.toJson()),
                                     toJsonMap(variableMap),
                                     toJsonMap(simpleVariableMap),
                                     countersMap,
                                     knownExperiments,
                                     knownEventNames,
                                    JsonMapper.toList(Action.toJson(actions))
                                       );
        }
        catch (JSONException e)
        {
            Log.warn(logTag, messages[14], e);
            config.getErrorReporter().report(ErrorCategory.PARSING, e);
        }
    }

    /**
     * Evaluates the configuration and publishes the results.
     */
    private synchronized void
    processUpdate(ExperimentConfig experimentConfig,
              ConfigSnapshot knownState,
              ConfigRecord newRecord,
              Set<Long> recoveredExperiments,
              EvalContext evalCtx)
    {
        GoalTracker goalTracker;

        // Copied so that appending entries below does not change the list held by knownState.
        List<ConfigMessage> knownActions
            = new ArrayList<>(knownState.getList());


        // Not copied; the same map goes to PersistentStateProcessor and is read again afterwards.
        Map<Long, ConfigMessage> experimentMap
            = knownState.getMap();

        // prepare runs before getIds so that the ids added to the context reflect this config's
        // actions.
        idProvider.prepare(experimentConfig.getActions(), evalCtx);

        // The context is rebuilt with ids, tags and the config's priority before any condition is
        // evaluated.
        evalCtx = evalCtx
            .withIds(idProvider.getIds())
            .withTags(tagProvider.getTags())
            .withPriority(experimentConfig.getPriority());

        // Map from VariableId to Variable.
        Map<String, Variable> variables
            = new HashMap<>();

        Map<String, Variable> simpleVariables
            = new HashMap<>();

        Map<String, Long> counters
            = new HashMap<>();

        Map<Long,ConfigMessage> variationMap
            = new HashMap<>();

        HashSet<Long> assignedVariations
            = new HashSet<>();

        HashSet<Long> runningExperiments
            = new HashSet<>();

        List<Action> actionList = new ArrayList<>();

        goalTracker = GoalTracker.create();

        // set when the top-level conditions are not all met
        boolean forceExit = !allConditionsMet(experimentConfig.getPrimaryRules(), evalCtx);

        // The simple-variable pipeline runs only when no experiments are being recovered.
        if (recoveredExperiments.isEmpty())
        {
            buildSimplePipeline(experimentConfig,
                    simpleVariables,
                    counters,
                    actionList,
                    evalCtx,
                    config);

        }

        // The keys are collected before the main pipeline runs and are later stored as the
        // snapshot's event names.
        Set<String> filterKeys = collectFilterKeys(experimentConfig, recoveredExperiments, evalCtx);

        // Build the pipeline, and evaluate
        buildPipeline(experimentConfig,
                experimentMap,
                variationMap,
                variables,
                assignedVariations,
                counters,
                actionList,
                goalTracker,
                recoveredExperiments,
                evalCtx,
                appKey,
                config);

        //
        // Collect the actions of the events whose conditions hold
        //
        for (EventConfig eventData : experimentConfig.getEvents())
        {
            // A met any-condition list adds the action even when the primary rules failed. A met
            // all-condition list counts only when they passed. For example, when the primary rules
            // fail, an event whose all-conditions hold but none of whose any-conditions hold is
            // skipped.
            if (anyConditionMet(eventData.getAnyConditions(), evalCtx) ||
                (!forceExit && allConditionsMet(eventData.getAllConditions(), evalCtx)))
            {
                actionList.add(eventData.getAction());
            }
        }

        //
        // Keep the known entries that the pipeline did not produce
        //
        for (Map.Entry<Long, ConfigMessage> missingExperiment : experimentMap.entrySet())
        {
            Long id = missingExperiment.getKey();
            // Known entries that the pipeline did not produce are carried over, so the published
            // list holds both new and earlier results.
            if (!variationMap.containsKey(id))
            {
                knownActions.add(missingExperiment.getValue());
            }
        }

        // Goal results are reported before the snapshot is saved and published.
        reporter.report(goalTracker.getResults());

        // assignedVariations fills the snapshot's experiment-id slot and filterKeys its event-name
        // slot, and both feed the currentTime checksum.
        persistSnapshot(newRecord,
                    variables,
                    simpleVariables,
                    counters,
                    assignedVariations,
                    filterKeys,
                    actionList);

        // Make the new values available to all listeners
        ConfigSnapshot data =
                new ConfigSnapshot(variationMap, knownActions, -1L);
        // Publishing comes after persistSnapshot, so the checksum sent with it already covers this
        // evaluation.
        publishResult(data);

        Log.verbose(logTag, messages[17] + filterKeys);

        Log.warn(logTag, messages[16]);
    }

    private static boolean anyConditionMet(List<Condition> evalList,
                                   EvalContext evalCtx)
    {
        // An empty list yields false.
        for (Condition condition : evalList)
        {
            // only a result of true counts; null counts as not met
            Boolean val = condition.evaluate(evalCtx);
            if (val != null && val)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean allConditionsMet(List<Condition> evalList,
                                    EvalContext evalCtx)
    {
        // if the list is null, consider it to have passed
        if (evalList == null)
        {
            return true;
        }

        for (Condition condition : evalList)
        {
            // a result of null or false fails the check
            Boolean val = condition.evaluate(evalCtx);
            if (val == null || !val)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the filter keys for the given configuration.
     */
    private static Set<String> collectFilterKeys(
            ExperimentConfig config,
            Set<Long> knownExperiments,
            EvalContext evalCtx)
    {
        // The visitor and the collector are given the same filter instances, so both work over one
        // shared filter state.
        FilterKeyVisitor visitor =
                new FilterKeyVisitor();

        ExperimentFilter experimentFilter =
                new ExperimentFilter(knownExperiments);

        visitor.experimentFilter = experimentFilter;

        ContextFilter contextFilter =
                new ContextFilter(evalCtx);

        visitor.contextFilter = contextFilter;

        FilterKeyCollector collector =
                new FilterKeyCollector(visitor);

        collector.register(experimentFilter);
        collector.register(contextFilter);

        config.accept(collector);

        // The set is read only after accept has walked the whole config.
        return visitor.filterKeys;
    }

    /**
     * Builds the selection pipeline, wires its filters together and runs it over the configuration.
     */
    private static void buildPipeline(ExperimentConfig experimentConfig,
                               Map<Long,ConfigMessage> knownStates,
                               Map<Long,ConfigMessage> variationMap,
                               Map<String, Variable> variables,
                               Set<Long> assignedVariations,
                               Map<String,Long> counters,
                               List<Action> actionList,
                               GoalTracker goalTracker,
                               Set<Long> recoveredExperiments,
                               EvalContext evalCtx,
                               String appKey,
                               ApptimizeContext config)
    {
        // Results reach the caller only through the maps, sets and list passed in, which the
        // processors fill during accept.
        PersistentStateProcessor persistentStateProcessor =
                new PersistentStateProcessor(knownStates, variationMap, assignedVariations, variables, counters, actionList, config);

        VariationConfigProcessor selectedVariationConfigProcessor =
                new VariationConfigProcessor(null);

        GoalTrackingProcessor goalTrackingProcessor =
                new GoalTrackingProcessor(goalTracker);

        // After a variant is selected, the persistent-state processor and then the goal-tracking
        // processor run on it, behind the variation-config processor.
        PairVisitor postSelectionProcessor =
                new PairVisitor(persistentStateProcessor, goalTrackingProcessor);

        PairVisitor selectedVariantProcessor =
                new PairVisitor(selectedVariationConfigProcessor, postSelectionProcessor);

        ContextFilter contextFilter =
                new ContextFilter(evalCtx);

        FilteringProcessor filteringProcessor =
                new FilteringProcessor();

        ConfigFilter configFilter =
                new ConfigFilter();

        ExperimentFilter experimentFilter =
                new ExperimentFilter(recoveredExperiments);

        ActionFilter actionFilter =
                new ActionFilter();

        SelectionProcessor selectionProcessor =
                new SelectionProcessor(appKey, selectedVariantProcessor);

        // Filters are registered in this order: context, experiment, filtering, config, action.
        selectionProcessor.register(contextFilter);
        selectionProcessor.register(experimentFilter);
        selectionProcessor.register(filteringProcessor);
        selectionProcessor.register(configFilter);
        selectionProcessor.register(actionFilter);

        // Cross-links are assigned after construction because they form a cycle back to
        // selectionProcessor. They must all be set before accept runs.
        configFilter.filteringProcessor = filteringProcessor;
        configFilter.contextFilter = contextFilter;
        configFilter.experimentFilter = experimentFilter;

        filteringProcessor.selectionProcessor = selectionProcessor;

        selectedVariationConfigProcessor.contextFilter = contextFilter;
        selectedVariationConfigProcessor.experimentFilter = experimentFilter;
        selectedVariationConfigProcessor.configFilter = configFilter;

        goalTrackingProcessor.configFilter = configFilter;

        persistentStateProcessor.actionFilter = actionFilter;
        persistentStateProcessor.configFilter = configFilter;

        // The single accept call drives the whole pipeline; nothing is evaluated before it.
        experimentConfig.accept(selectionProcessor);
    }

    /**
     * Builds the simple variable pipeline and runs it over the configuration.
     */
    private static void buildSimplePipeline(ExperimentConfig experimentConfig,
                                            Map<String, Variable> simpleVariables,
                                            Map<String,Long> counters,
                                            List<Action> actionList,
                                            EvalContext evalCtx,
                                            ApptimizeContext config)
    {
        // Fills simpleVariables, counters and actionList from the configuration.
        PersistentVariableProcessor persistentVariableProcessor =
                new PersistentVariableProcessor(simpleVariables, counters, actionList, config);

        IdentityConverter variableConverter =
                new IdentityConverter();

        persistentVariableProcessor.variableConverter = variableConverter;

        ContextFilter contextFilter =
                new ContextFilter(evalCtx);

        persistentVariableProcessor.contextFilter = contextFilter;

        SimpleSelectionProcessor selectionProcessor =
                new SimpleSelectionProcessor(persistentVariableProcessor);

        // register returns the processor, which allows the chained registration of the same
        // context filter and converter that the variable processor uses.
        experimentConfig.accept(selectionProcessor.register(contextFilter).register(variableConverter));
    }


    /**
     * Determine whether the new configuration should replace the old.
     *
     * previous may be null.
     */
    private static boolean needsUpdate(ConfigRecord previous,
                                ConfigRecord next)
    {
        // With no earlier record, the new one is always taken.
        if (previous == null)
        {
            return true;
        }

        // For example, previous priority 2 and next priority 3 gives true. At equal priority with
        // the same id and key the result is false, so queueUpdate just stores the record. A lower
        // priority still gives true when the id or key differs.
        if (next.getConfig().getPriority() > previous.getConfig().getPriority())
        {
            return true;
        }

        if (!(previous.getConfig() instanceof ExperimentConfig))
        {
            return true;
        }

        if (!next.getId().equals(previous.getId()))
        {
            return true;
        }

        return !next.getKey().equals(previous.getKey());
    }

    public synchronized void addObserver(ResultsListener listener)
    {
        // The list is a CopyOnWriteArrayList, so adding does not disturb an iteration already
        // running over it.
        observers.add(listener);
    }

    /**
     * Hand the computed results to a {@link PublishTask} and notify the event handler.
     *
     * @param snapshot configuration state.
     */
    private synchronized void publishResult(final ConfigSnapshot snapshot)
    {
        // The PublishTask runs later on the default queue, while the message below is sent
        // immediately on the calling thread.
        this.config.getTaskRunner().post(TaskQueue.DEFAULT,
                new PublishTask(this, snapshot));
        rpcClient.send(messages[12],
                                 currentTime());
    }

    synchronized void notifyInitialized()
    {
        // Posted to the same default queue as PublishTask.
        config.getTaskRunner().post(TaskQueue.DEFAULT,
                new InitializedTask(this));
    }

    final synchronized boolean isStateSwapped()
    {
        // This is a reference comparison; any store other than baseState, normally the default
        // state, counts as swapped.
        return currentState != baseState;
    }

    public synchronized ConfigRecord getCurrentRecord()
    {
        return currentState.getRecord();
    }

    public synchronized Set<Long> getKnownIds()
    {
        // Before any snapshot exists, an empty set is returned rather than null.
        if (snapshot != null)
        {
            return snapshot.getExperimentIds();
        }
        return Collections.emptySet();
    }

    public synchronized ResultSnapshot getSnapshot()
    {
        // May be null until restoreSnapshot, persistSnapshot or loadSnapshot has run.
        return snapshot;
    }
}
