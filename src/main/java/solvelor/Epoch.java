/*
 * Stores one epoch (a time interval with a protocol ID) in an object database and links it to its
 * epoch group, protocol parameters, stimuli, responses, derived responses, analysis records and
 * neighbouring epochs. Each public reader or writer runs inside transactionWrapped or
 * writeTransactionWrapped, and every relationship getter calls fetch() before it returns its
 * field. Lookups by name go through ooMap indexes held in stimuliMap, responsesMap and
 * derivedResponsesMap, which are built from the relationship sets the first time they are needed.
 * The derived-response index has two levels: user UUID, then derived-response name, then the
 * derived response. Insert methods check the index for a duplicate, create the object in a write
 * transaction, and then add it to the index.
 */
package solvelor;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooHashMapX;
import com.objy.db.util.ooMap;
import com.objy.db.util.ooTreeSetX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Persistent epoch whose relationship fields are reached only through their fetching getters,
 * never read straight from an unfetched instance.
 */
public class Epoch extends TimelineElement {

    // ~ OneToOne

    private ToOneRelationship protocolParameters;

    // ~ OneToMany

    private ToManyRelationship stimuli;

    /**
     * Every Response whose inverse epoch link points here; the responses index keys these by
     * device name.
     */
    private ToManyRelationship responses;

    /**
     * Derived responses of all users; per-user lookup goes through each user's association map and
     * the derivedResponsesMap index rather than this set.
     */
    private ToManyRelationship derivedResponses;

    // ~ ManyToOne

    private ToOneRelationship epochGroup;

    // ~ ManyToMany

    private ToManyRelationship analysisRecords;

    // ~ OneToOne

    private ToOneRelationship nextEpoch;

    /**
     * Inverse of nextEpoch on the neighbouring epoch, so the two fields describe one link seen
     * from either end.
     */
    private ToOneRelationship previousEpoch;

    // ~ attributes

    private String protocolID;

    /**
     * Plain persistent flag; it is read and written only after fetch or markModified inside a
     * transaction.
     */
    private boolean excludeFromAnalysis;

    // ~ irelations

    // association for efficient retrieval of responses, derived responses, and stimuli
    private ToOneRelationship stimuliMap;

    /**
     * Index map from external-device name to Response, created on demand by getResponsesooMap.
     */
    private ToOneRelationship responsesMap;

    /**
     * Index map from user UUID to a per-user ooMap of name to DerivedResponse; it can be dropped
     * by resetDerivedResponsesMap and is rebuilt on the next access.
     */
    private ToOneRelationship derivedResponsesMap;



    /**
     * Converts the millisecond difference in getDuration to seconds, for example 2500 ms becomes
     * 2.5.
     */
    private static final double MILLISECONDS_PER_SECOND = 1000.0;

    /**
     * Container name passed to getMapContainer when clustering the derived-response index maps;
     * getResponsesooMap passes this same name for the responses index.
     */
    private static final String DERIVED_RESPONSES_NAME_MAP = "derivedResponsesMap";

    private static final String RESPONSES_NAME_MAP = "responsesMap";

    /**
     * Container name passed to getMapContainer when clustering the stimuli index.
     */
    private static final String STIMULI_NAME_MAP = "stimuliMap";



    /**
     * Creates and links a new epoch; the caller is expected to supply the transaction, since
     * setProtocolID only marks the object modified.
     */
    protected static Epoch insertEpoch(User owner, DateTime start, DateTime end,
                                       String protocolID,
                                       EpochGroup group,
                                       Map<String, Object> parameters) {
        // The container is chosen by protocol ID through the group's experiment, so epochs that
        // share a protocol ID are placed in the container it returns.
        ooContObj protocolContainer = group.getExperiment().epochContainerForProtocolID(protocolID);
        Epoch result = new Epoch(protocolContainer, owner, start, end);
        result.setProtocolID(protocolID);
        // Forms the many-to-one link to the group, which through its inverse also adds this epoch
        // to the group's epochs.
        result.getEpochGroupRelationship().form(group);
        // With null parameters no protocolParameters map is formed, and getProtocolParameters
        // later returns null rather than an empty map.
        if (parameters != null) {
            result.setProtocolParameters(parameters);
        }
        // Sets the experiment's curated-without-authentication flag to false after each insert.
        group.getExperiment().setCuratedWithoutAuthentication(false);

        return result;
    }

    protected Epoch(ooObj scope, User owner, DateTime start, DateTime end) {
        super(scope, owner, start, end);
    }


    /**
     * Opens its own write transaction, commits when writeProperties succeeds, and aborts on any
     * exception before rethrowing it as a SolvelorException that keeps the original as its cause.
     */
    private void setProtocolParameters(Map<String, Object> parameters) {
        getContext().beginWriteTransaction();
        try {
            writeProperties(parameters, getProtocolParametersRelationship());
            getContext().commitTransaction();
        } catch (Exception e) {
            getContext().abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }


    /**
     * fetch loads this object's persistent state so the relationship field is populated before it
     * is returned; the other relationship getters follow the same pattern.
     */
    private ToOneRelationship getResponsesMapRelationship() {
        fetch();
        return responsesMap;
    }

    private ToOneRelationship getDerivedResponsesMapRelationship() {
        fetch();
        return derivedResponsesMap;
    }

    private ToOneRelationship getStimuliMapRelationship() {
        fetch();
        return stimuliMap;
    }

    /**
     * Deletes the derived-response index so that the next getDerivedResponsesooMap call builds an
     * empty one and refills it for each user as that user is first seen.
     */
    protected void resetDerivedResponsesMap() {
        getContext().beginTransaction();
        try {
            ooMap m = (ooMap) getDerivedResponsesMapRelationship().get();
            // A missing or already dead map needs no work, so the transaction stays read-only and
            // simply commits.
            if(m != null && !m.isDead()) {
                // Upgrades to read-write only once there is something to drop and delete.
                getContext().upgradeToReadWrite();

                // The relationship is dropped before the map is deleted, so it never points at a
                // deleted object; the field is already fetched by the getter above.
                derivedResponsesMap.drop(m);
                m.delete();
            }
            getContext().commitTransaction();
        } catch(Exception e) {
            getContext().abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    /**
     * Returns the device-name-to-response index, building it on first call from getResponseSet and
     * forming the relationship so later calls just read it back.
     */
    ooMap getResponsesooMap() {
        return writeTransactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                if (!getResponsesMapRelationship().exists()) {
                    ooMap m = new ooMap();
                    getMapContainer(DERIVED_RESPONSES_NAME_MAP).cluster(m);
                    // Each response is keyed by its device's name, for example a response from
                    // device "Amp1" is found under "Amp1".
                    for(Response r : getResponseSet()) {
                        m.add(r, r.getExternalDevice().getName());
                    }
                    getResponsesMapRelationship().form(m);
                }
                // Read back through the relationship, so the newly formed map and an existing map
                // are returned the same way.
                return (ooMap) getResponsesMapRelationship().get();
            }
        });
    }

    /**
     * Calls the getter only for its side effect: it recreates the index if
     * resetDerivedResponsesMap removed it and adds the current user's entry.
     */
    protected void repopulateDerivedResponseMap() {
        getDerivedResponsesooMap();
    }

    /**
     * Runs in a read transaction and upgrades only when it has to write, either to create the
     * top-level map or to add the current user's per-user map.
     */
    ooMap getDerivedResponsesooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                // Creates only the empty top-level map; per-user entries are filled in below for
                // the current user, and for other users by getDerivedResponseSet(String).
                if (!getDerivedResponsesMapRelationship().exists()) { // if no map exists, create an empty one
                    getContext().upgradeToReadWrite();
                    ooMap m1 = new ooMap();
                    getMapContainer(DERIVED_RESPONSES_NAME_MAP).cluster(m1);
                    getDerivedResponsesMapRelationship().form(m1);
                }
                // if the authenticated user is not represented in the map, add the user's DRs
                ooMap userToMap = (ooMap) getDerivedResponsesMapRelationship().get();
                User current = getContext().currentAuthenticatedUser();
                // Only the current authenticated user is added here, so other users' entries may
                // still be missing after this returns.
                if(!userToMap.isMember(current.getUuid())) {
                    ooMap nameToDerivedResponse = addAllDerivedResponsesForUser(current);
                    userToMap.add(nameToDerivedResponse, current.getUuid());
                }
                return userToMap;
            }
        });
    }

    /**
     * Same lazy construction as getResponsesooMap, keyed by each stimulus's device name, but the
     * new map is returned directly instead of being read back through the relationship.
     */
    ooMap getStimuliooMap() {
        return writeTransactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                if (!getStimuliMapRelationship().exists()) {
                    ooMap m = new ooMap();
                    getMapContainer(STIMULI_NAME_MAP).cluster(m);
                    for(Stimulus s : getStimulusSet()) {
                        m.add(s, s.getExternalDevice().getName());
                    }
                    getStimuliMapRelationship().form(m);
                    return m;
                }
                return (ooMap) getStimuliMapRelationship().get();
            }
        });
    }

    /**
     * Builds an unattached name-to-derived-response map from the user's association map for this
     * epoch; the caller must hold a transaction and is responsible for adding the result under the
     * user's UUID.
     */
    private ooMap addAllDerivedResponsesForUser(User u) {
        ooMap m = new ooMap();
        // Upgrades itself because creating and clustering the new map is a write, even when the
        // caller began a read transaction.
        getContext().upgradeToReadWrite();
        getMapContainer(DERIVED_RESPONSES_NAME_MAP).cluster(m);
        // With no derived responses for this user the map stays empty but is still returned and
        // stored, which marks the user as already indexed.
        for(DerivedResponse a : getDerivedResponseSet(u)) {
            m.add(a, a.getName());
        }

        return m;
    }

    /**
     * Returns null when no parameter map was ever formed; otherwise converts the stored ooMap to a
     * Map through mapFromooMap.
     */
    public Map<String, Object> getProtocolParameters() {
        return transactionWrapped(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                if (!getProtocolParametersRelationship().exists()) return null;
                return mapFromooMap((ooMap) getProtocolParametersRelationship().get());
            }
        });
    }

    /**
     * Calls getProtocolParameters up to three times, each in its own transaction; a key stored
     * with a null value returns null, while a missing key or a missing map throws.
     */
    public Object getProtocolParameter(String parameter) {
        if (getProtocolParameters() != null && getProtocolParameters().containsKey(parameter)) {
            return getProtocolParameters().get(parameter);
        } else {
            throw new SolvelorException("Epoch " + getURIString() + " does not have a protocol parameter \"" + parameter +"\"");
        }
    }

    /**
     * Tests the stored ooMap directly without converting it, and returns false when no parameter
     * map exists.
     */
    boolean hasProtocolParameter(final String parameter) {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ooMap params = getProtocolParametersooMap();
                return params != null && params.isMember(parameter);
            }
        });
    }

    /**
     * Rejects an existing key with ExistingParameterException; the check and the write run in
     * separate transactions.
     */
    public void addProtocolParameter(final String key, final Object value) {
        if (hasProtocolParameter(key)) {
            throw new ExistingParameterException("Cannot add protocol parameter for an existing key", key);
        }
        addProtocolParameterUnsafe(key, value);
    }

    /**
     * Writes the key with no existence check, leaving writeProperty's handling of an existing key
     * to decide the outcome.
     */
    protected void addProtocolParameterUnsafe(final String key, final Object value) {
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                writeProperty(key, value, getProtocolParametersRelationship());
            }
        });
    }

    /**
     * Each X_Relationship method describes the relationship field of the same name: its name, the
     * class it points to, and the inverse field on that class, or null where there is none, as
     * here.
     */
    private static OneToOne protocolParameters_Relationship() {
        return new OneToOne(
                "protocolParameters",
                "com.objy.db.util.ooMap",
                null,
                (byte) 3,
                (byte) 3,
                false, false, (byte) 0);
    }

    /**
     * Inverse is Stimulus.epoch, so forming a stimulus's epoch link also adds it to this set.
     */
    private static OneToMany stimuli_Relationship() {
        return new OneToMany(
                "stimuli",
                "solvelor.Stimulus",
                "epoch",
                (byte) 1,
                (byte) 2,
                true, false, (byte) 0);
    }

    private static OneToMany responses_Relationship() {
        return new OneToMany(
                "responses",
                "solvelor.Response",
                "epoch",
                (byte) 1,
                (byte) 2,
                true, false, (byte) 0);
    }

    private static OneToMany derivedResponses_Relationship() {
        return new OneToMany(
                "derivedResponses",
                "solvelor.DerivedResponse",
                "epoch",
                (byte) 1,
                (byte) 2,
                true, false, (byte) 0);
    }

    /**
     * Inverse is EpochGroup.epochs; forming it in insertEpoch updates both sides.
     */
    private static ManyToOne epochGroup_Relationship() {
        return new ManyToOne(
                "epochGroup",
                "solvelor.EpochGroup",
                "epochs",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    /**
     * Many-to-many with AnalysisRecord.epochs as inverse, so one record can cover many epochs.
     */
    private static ManyToMany analysisRecords_Relationship() {
        return new ManyToMany(
                "analysisRecords",
                "solvelor.AnalysisRecord",
                "epochs",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    /**
     * nextEpoch and previousEpoch name each other as inverse, so linking A's next to B is also B's
     * previous link to A.
     */
    private static OneToOne nextEpoch_Relationship() {
        return new OneToOne(
                "nextEpoch",
                "solvelor.Epoch",
                "previousEpoch",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    /**
     * The three index relationships have no inverse; the maps do not point back to the epoch.
     */
    private static OneToOne responsesMap_Relationship() {
        return new OneToOne("responsesMap", "com.objy.db.util.ooMap", null, (byte) 3, (byte) 3, true, false, (byte) 0);
    }

    private static OneToOne stimuliMap_Relationship() {
        return new OneToOne("stimuliMap", "com.objy.db.util.ooMap", null, (byte) 3, (byte) 3, true, false, (byte) 0);
    }

    private static OneToOne derivedResponsesMap_Relationship() {
        return new OneToOne("derivedResponsesMap", "com.objy.db.util.ooMap", null, (byte) 3, (byte) 3, true, false, (byte) 0);
    }

    private static OneToOne previousEpoch_Relationship() {
        return new OneToOne(
                "previousEpoch",
                "solvelor.Epoch",
                "nextEpoch",
                (byte) 1,
                (byte) 2,
                false, false, (byte) 0);
    }

    /**
     * Reads the attribute after fetch inside a transaction, so it is safe to call without one.
     */
    public String getProtocolID() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return protocolID;
            }
        });
    }

    /**
     * markModified comes before the assignment so the change is written; no transaction is opened
     * here, so the caller must hold a write transaction.
     */
    private void setProtocolID(String value) {
        markModified();
        protocolID = value;
    }

    private ToOneRelationship getNextEpochRelationship() {
        fetch();
        return nextEpoch;
    }

    private ToOneRelationship getPreviousEpochRelationship() {
        fetch();
        return previousEpoch;
    }

    private ToOneRelationship getProtocolParametersRelationship() {
        fetch();
        return protocolParameters;
    }

    /**
     * Fetches before reading so the persistent value, not the Java default false, is returned.
     */
    public boolean getExcludeFromAnalysis() {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                fetch();
                return excludeFromAnalysis;
            }
        });
    }

    /**
     * markModified precedes the assignment so the new value is persisted when the transaction
     * commits.
     */
    public void setExcludeFromAnalysis(final boolean value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                excludeFromAnalysis = value;
            }
        });
    }

    private ToManyRelationship getStimuliRelationship() {
        fetch();
        return stimuli;
    }

    /**
     * Copies the stimuli relationship into a Set inside a transaction; the cast assumes every
     * member is a Stimulus, as the relationship's target class declares.
     */
    protected Set<Stimulus> getStimulusSet() {
        return transactionWrapped(new Callable<Set<Stimulus>>() {
            @Override
            public Set<Stimulus> call() throws Exception {
                return (Set<Stimulus>) setFromToManyRelationship(getStimuliRelationship());
            }
        });
    }

    protected ToManyRelationship getResponsesRelationship() {
        fetch();
        return responses;
    }

    /**
     * Same as getStimulusSet but for responses; getResponsesooMap uses this set to build its
     * index.
     */
    protected Set<Response> getResponseSet() {
        return transactionWrapped(new Callable<Set<Response>>() {
            @Override
            public Set<Response> call() throws Exception {
                return (Set<Response>) setFromToManyRelationship(getResponsesRelationship());
            }
        });
    }

    private ToManyRelationship getDerivedResponsesRelationship() {
        fetch();
        return derivedResponses;
    }

    /**
     * Returns the current authenticated user's derived responses for this epoch as an array, empty
     * when there are none.
     */
    public DerivedResponse[] getMyDerivedResponses() {
        return getMyDerivedResponseSet().toArray(new DerivedResponse[0]);
    }

    protected Set<DerivedResponse> getMyDerivedResponseSet() {
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            @Override
            public Set<DerivedResponse> call() throws Exception {
                return getDerivedResponseSet(getContext().currentAuthenticatedUser());
            }
        });
    }

    /**
     * Reads the user's association map, which is keyed by epoch, and opens no transaction, so
     * callers must already hold one; it always returns a new set, empty when the user has nothing
     * here.
     */
    protected Set<DerivedResponse> getDerivedResponseSet(User user) {
        Set<DerivedResponse> result = new HashSet<DerivedResponse>();
        Set s = user.getDerivedResponsesAssociationMap().get(this);

        if (s == null || s.isEmpty()) return result;
        result.addAll(s);
        return result;
    }

    /**
     * Returns null when the group link was never formed, instead of failing on get().
     */
    public EpochGroup getEpochGroup() {
        return transactionWrapped(new Callable<EpochGroup>() {
            @Override
            public EpochGroup call() throws Exception {
                if (!getEpochGroupRelationship().exists()) return null;
                return (EpochGroup) getEpochGroupRelationship().get();
            }
        });
    }

    private ToOneRelationship getEpochGroupRelationship() {
        fetch();
        return epochGroup;
    }

    /**
     * Array form of getAnalysisRecordSet, empty when no records link to this epoch.
     */
    public AnalysisRecord[] getAnalysisRecords() {
        return getAnalysisRecordSet().toArray(new AnalysisRecord[0]);
    }

    protected Set<AnalysisRecord> getAnalysisRecordSet() {
        return transactionWrapped(new Callable<Set<AnalysisRecord>>() {
            @Override
            public Set<AnalysisRecord> call() throws Exception {
                return (Set<AnalysisRecord>) setFromToManyRelationship(getAnalysisRecordsRelationship());
            }
        });
    }

    private ToManyRelationship getAnalysisRecordsRelationship() {
        fetch();
        return analysisRecords;
    }

    /**
     * Wraps the scalar arguments in one-element arrays; a null dimension label becomes a null
     * array rather than an array holding null.
     */
    public Response insertResponse(final ExternalDevice device,
                                 final Map<String, Object> deviceParameters,
                                 final NumericData data,
                                 final String units,
                                 final String dimensionLabel,
                                 final double samplingRate,
                                 final String samplingRateUnits,
                                 final String dataUti) {
        return insertResponse(device,
                deviceParameters,
                data,
                units,
                dimensionLabel == null ? null : new String[] {dimensionLabel},
                        new double[]{samplingRate},
                        new String[]{samplingRateUnits},
                        dataUti);
    }

    /**
     * Rejects a device that already has a response, creates the response in a write transaction,
     * and only then adds it to the device-name index.
     */
    public Response insertResponse(final ExternalDevice device,
                                 final Map<String, Object> deviceParameters,
                                 final NumericData data,
                                 final String units,
                                 final String[] dimensionLabels,
                                 final double[] samplingRate,
                                 final String[] samplingRateUnits,
                                 final String dataUti) {
        // getResponse builds the index on first use, so this check also covers responses that
        // existed before the index did.
        if (getResponse(device.getName()) != null) {
            throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " + device.getName());
        }
        Response result = writeTransactionWrapped(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                return Response.insertResponse(getOwner(),
                        Epoch.this,
                        device,
                        deviceParameters,
                        data,
                        units,
                        dimensionLabels,
                        samplingRate,
                        samplingRateUnits,
                        dataUti);
            }
        });
        // Keyed by the device name read from the created response, the same key the duplicate
        // check above used.
        addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);

        return result;
    }

    /**
     * Variant that stores a URL plus a start and end index and returns an IndexedURLResponse;
     * otherwise it follows the same check, create and index steps.
     */
    public IndexedURLResponse insertURLResponse(final ExternalDevice device,
                                                final Map<String, Object> deviceParameters,
                                                final String url,
                                                final long[] shape,
                                                final NumericDataType type,
                                                final long startIndex,
                                                final long endIndex,
                                                final String units,
                                                final String[] dimensionLabels,
                                                final double[] samplingRate,
                                                final String[] samplingRateUnits,
                                                final String dataUti) {
        if (getResponse(device.getName()) != null) {
            throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " + device.getName());
        }
        IndexedURLResponse result = writeTransactionWrapped(new Callable<IndexedURLResponse>() {
            @Override
            public IndexedURLResponse call() throws Exception {
                return URLResponse.insertURLResponse(getOwner(),
                                                Epoch.this,
                                                device,
                                                deviceParameters,
                        units,
                        dimensionLabels,
                        samplingRate,
                        samplingRateUnits,
                        dataUti,
                        shape,
                        url,
                        type,
                        startIndex,
                        endIndex);
            }
        });
        addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);

        return result;
    }

    /**
     * Same as the indexed variant but without start and end indices, returning a plain
     * URLResponse.
     */
    public URLResponse insertURLResponse(final ExternalDevice device,
                                         final Map<String, Object> deviceParameters,
                                         final String url,
                                         final long[] shape,
                                         final NumericDataType type,
                                         final String units,
                                         final String[] dimensionLabels,
                                         final double[] samplingRate,
                                         final String[] samplingRateUnits,
                                         final String dataUti) {
        if (getResponse(device.getName()) != null) {
            throw new ResponseAlreadyExistsException("A response already exists for this epoch with device " + device.getName());
        }
        URLResponse result = writeTransactionWrapped(new Callable<URLResponse>() {
            @Override
            public URLResponse call() throws Exception {
                return URLResponse.insertURLResponse(getOwner(),
                        Epoch.this,
                        device,
                        deviceParameters,
                        units,
                        dimensionLabels,
                        samplingRate,
                        samplingRateUnits,
                        dataUti,
                        shape,
                        url,
                        type);
            }
        });
        addObjectToMapWithoutIntegrity(getResponsesooMap(), result.getExternalDevice().getName(), result);

        return result;
    }

    /**
     * Fixes the data type to "public.tiff" and passes no dimension labels.
     */
    public Response insertTIFFImageResponse(ExternalDevice device,
                                          Map<String, Object> deviceParameters,
                                          NumericData data,
                                          String units,
                                          double[] samplingRate,
                                          String[] samplingRateUnits) {
        return insertResponse(device,
                deviceParameters,
                data,
                units,
                null,
                samplingRate,
                samplingRateUnits,
                "public.tiff");
    }

    /**
     * Returns null instead of throwing when no response is indexed under the device name; insert
     * methods rely on this for their duplicate check.
     */
    public Response getResponse(final String deviceName) {
        return transactionWrapped(new Callable<Response>() {
            @Override
            public Response call() throws Exception {

                ooMap responses = getResponsesooMap();
                if (responses.isMember(deviceName)) {
                    return (Response) responses.lookup(deviceName);
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Same check, create and index pattern as insertResponse, using the stimuli index and
     * StimulusAlreadyExistsException.
     */
    public Stimulus insertStimulus(final ExternalDevice device,
                                   final Map<String, Object> deviceParameters,
                                   final String pluginID,
                                   final Map<String, Object> parameters,
                                   final String units,
                                   final String[] dimensionLabels) {

        if (getStimulus(device.getName()) != null) {
            throw new StimulusAlreadyExistsException("A stimulus already exists for this epoch with device '" + device.getName() + "'");
        }

        Stimulus result = writeTransactionWrapped(new Callable<Stimulus>() {
            @Override
            public Stimulus call() throws Exception {
                return Stimulus.insertStimulus(getOwner(),
                        Epoch.this,
                        device,
                        deviceParameters,
                        pluginID,
                        parameters,
                        units,
                        dimensionLabels);
            }
        });

        addObjectToMapWithoutIntegrity(getStimuliooMap(), result.getExternalDevice().getName(), result);
        return result;
    }

    /**
     * Returns null when the device name is not in the stimuli index, which also builds that index
     * on first call.
     */
    public Stimulus getStimulus(final String deviceName) {
        return transactionWrapped(new Callable<Stimulus>() {
            @Override
            public Stimulus call() throws Exception {
                ooMap stims = getStimuliooMap();
                if (stims.isMember(deviceName)) {
                    return (Stimulus) stims.lookup(deviceName);
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Converts to seconds with floating-point division, for example a start at 10:00:00.000 and an
     * end at 10:00:02.500 give 2500 / 1000.0 = 2.5; an end before the start gives a negative
     * value, and both times must be non-null.
     */
    public double getDuration() {
        return (getEndTime().getMillis() - getStartTime().getMillis()) / MILLISECONDS_PER_SECOND;
    }

//    @Name="DerivedResponses" Name of derived response
//    @Units="DerivedResponses units"
//    @Data="DerivedResponses data" Numeric Data
//    @DerivationParameters="Derivation parameters" Map containing the processing parameters used to generate the DerivedResponse
    public DerivedResponse insertDerivedResponse(final String name,
                                                 final NumericData data,
                                                 final String units,
                                                 final Map<String, Object> derivationParameters,
                                                 final String[] dimensionLabels) {
        // Names are unique only within the current user's entries, so two users may each have a
        // derived response with the same name on this epoch.
        if(hasDerivedResponse(name))
            throw new SolvelorException("DerivedResponse with name '" + name + "' already exists for the current user!");

        // Creation, association-map update and index update share one write transaction, so a
        // failure in any of them aborts all three.
        DerivedResponse result = writeTransactionWrapped(new Callable<DerivedResponse>() {
            @Override
            public DerivedResponse call() throws Exception {
                DerivedResponse d = DerivedResponse.insertDerivedResponse(Epoch.this,
                        units,
                        data,
                        name,
                        derivationParameters,
                        getContext(),
                        IOBase.convertUnits(dimensionLabels));
                // The user's association map is keyed by epoch; the set for this epoch is created
                // and clustered with the map the first time the user adds one.
                Map<Epoch,Set<DerivedResponse>> associationMap = getContext().currentAuthenticatedUser()
                        .getDerivedResponsesAssociationMap();
                if(!associationMap.containsKey(Epoch.this)) {
                    ooTreeSetX derivedResponseSet = new ooTreeSetX();
                    ((ooHashMapX)associationMap).cluster(derivedResponseSet);
                    associationMap.put(Epoch.this, derivedResponseSet);
                }
                // Records the new derived response under this epoch in the current user's
                // association map, which getDerivedResponseSet(User) reads.
                associationMap.get(Epoch.this).add(d);
                // Looks up the per-user index under the new object's owner UUID;
                // getDerivedResponsesooMap has just ensured an entry exists for the current
                // authenticated user.
                addObjectToMap((ooMap)getDerivedResponsesooMap().lookup(d.getOwner().getUuid()), d.getName(), d);
                return d;
            }
        });


        return result;
    }

    /**
     * Like getMyDerivedResponseSet, but reads the association map directly and copies it inside
     * its own transaction.
     */
    Set<DerivedResponse> getMyDerivedResponsesSet() {
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            @Override
            public Set<DerivedResponse> call() throws Exception {
                Set<DerivedResponse> result = new HashSet<DerivedResponse>();
                Set<DerivedResponse> s = getContext().currentAuthenticatedUser()
                        .getDerivedResponsesAssociationMap().get(Epoch.this);
                if(s != null) result.addAll(s);
                return result;
            }
        });
    }

    /**
     * getDerivedResponsesooMap adds the current user's entry if it is missing, so the false branch
     * mainly covers an entry that is still absent afterwards.
     */
    protected boolean hasDerivedResponse(final String name) {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ooMap m = getDerivedResponsesooMap();
                String currentUUID = getContext().currentAuthenticatedUser().getUuid();

                if(m.isMember(currentUUID)) {
                    ooMap derivedResponsesMap = (ooMap) m.lookup(currentUUID);
                    return derivedResponsesMap.isMember(name);
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * No membership check is made on the outer map, because getDerivedResponsesooMap has just
     * added the current user's entry; the result is null when the name is not there.
     */
    public DerivedResponse getMyDerivedResponse(final String name) {
        return transactionWrapped(new Callable<DerivedResponse>() {
            @Override
            public DerivedResponse call() throws Exception {
                ooMap nameToDerivedResponse = (ooMap) getDerivedResponsesooMap()
                        .lookup(getContext().currentAuthenticatedUser().getUuid());
                if(nameToDerivedResponse.isMember(name)) {
                    return (DerivedResponse) nameToDerivedResponse.lookup(name);
                } else {
                    return null;
                }
            }
        });
    }

    public DerivedResponse[] getDerivedResponses(String name) {
        return getDerivedResponseSet(name).toArray(new DerivedResponse[0]);
    }

    /**
     * Gathers the derived response with this name from every user, so the result holds at most one
     * per user; for example, users A and B who both own "spikes" give two items.
     */
    protected Set<DerivedResponse> getDerivedResponseSet(final String name) {
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            @Override
            public Set<DerivedResponse> call() throws Exception {

                Iterator<User> userIter = getContext().getUsersIterator();
                ooMap drMap = getDerivedResponsesooMap();
                Set<DerivedResponse> result = new HashSet<>();

                while(userIter.hasNext()) {
                    User current = userIter.next();
                    ooMap userDRMap = null;
                    // Users not yet in the index are indexed here, so this read call can write and
                    // addAllDerivedResponsesForUser upgrades the transaction.
                    if(drMap.isMember(current.getUuid())) {
                        userDRMap = (ooMap) drMap.lookup(current.getUuid());
                    } else {
                        // populate for user
                        userDRMap = addAllDerivedResponsesForUser(current);
                        drMap.add(userDRMap, current.getUuid());
                    }
                    if(userDRMap.isMember(name)) {
                        result.add((DerivedResponse) userDRMap.lookup(name));
                    }
                }

                return result;
            }
        });
    }

    /**
     * Collects every user's derived responses for this epoch from the association maps directly,
     * without reading or filling the index.
     */
    protected Set<DerivedResponse> getDerivedResponseSet() {
        return transactionWrapped(new Callable<Set<DerivedResponse>>() {
            @Override
            public Set<DerivedResponse> call() throws Exception {
                Iterator<User> userIter = getContext().getUsersIterator();
                Set<DerivedResponse> result = new HashSet<>();
                while(userIter.hasNext()) {
                    User current = userIter.next();
                    Set<DerivedResponse> s = current.getDerivedResponsesAssociationMap().get(Epoch.this);
                    if (s != null) result.addAll(s);
                }
                return result;
            }
        });
    }

    /**
     * Appends "Protocol: id" directly after the parent's text, then a Stimuli section or a bare
     * newline, then a Responses section only when there are responses; each getter opens its own
     * transaction.
     */
    @Override
    public String toString() {
        String s = super.toString();
        s += "Protocol: " + getProtocolID();
        String[] stimuli = getStimuliNames();
        if (stimuli.length != 0) {
            s += "\n" + "Stimuli: \n";
            for (String stimulus : stimuli) {
                s += "\t" + stimulus + "\n";
            }
        } else {
            s += "\n";
        }

        String[] responses = getResponseNames();
        if (responses.length != 0) {
            s += "Responses: \n";
            for (String r : responses) {
                s += "\t" + r + "\n";
            }
        }

        return s;
    }

    /**
     * Returns the current user's derived-response names, sorted alphabetically.
     */
    public String[] getMyDerivedResponseNames() {
        List<String> names = getDerivedResponseNames(getContext().currentAuthenticatedUser());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Reads the index only; a user with no entry yet gets an empty list, because apart from the
     * current user (added by getDerivedResponsesooMap) no entry is built here.
     */
    protected List<String> getDerivedResponseNames(final User u) {
         return transactionWrapped(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> names = new ArrayList<>();
                ooMap nameMap = getDerivedResponsesooMap();
                if (nameMap.isMember(u.getUuid())) {
                    ooMap drMap = (ooMap) nameMap.lookup(u.getUuid());
                    Iterator<String> namesIterator = drMap.keys();
                    while (namesIterator.hasNext()) {
                        names.add(namesIterator.next());
                    }
                }
                return names;
            }
        });
    }

    /**
     * Unique names across all users, sorted, so a name used by several users appears once.
     */
    public String[] getDerivedResponseNames() {
        List<String> names = new ArrayList<>(getDerivedResponseNamesSet());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Loops over all users outside a transaction; each getDerivedResponseNames call opens its own,
     * and the HashSet merges duplicate names.
     */
    Set<String> getDerivedResponseNamesSet() {
        Set<String> names = new HashSet<>();
        Iterator<User> i = getContext().getUsersIterator();
        while(i.hasNext()) {
            names.addAll(getDerivedResponseNames(i.next()));
        }
        return names;
    }

    /**
     * Device names of this epoch's stimuli, sorted alphabetically.
     */
    public String[] getStimuliNames() {
        List<String> names = new ArrayList<>(getStimuliNamesSet());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Copies the index keys into a new set so the result can be used after the transaction ends.
     */
    protected Set<String> getStimuliNamesSet() {
        return transactionWrapped(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<>();
                ooMap m = getStimuliooMap();
                Iterator<String> i = m.keys();
                while (i.hasNext()) {
                    names.add(i.next());
                }
                return names;
            }
        });
    }

    /**
     * Device names of this epoch's responses, sorted alphabetically.
     */
    public String[] getResponseNames() {
        List<String> names = new ArrayList<>(getResponseNamesSet());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Same key copy as getStimuliNamesSet, over the responses index.
     */
    protected Set<String> getResponseNamesSet() {
        return transactionWrapped(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                Set<String> names = new HashSet<>();
                ooMap m = getResponsesooMap();
                Iterator<String> i = m.keys();
                while (i.hasNext()) {
                    names.add(i.next());
                }
                return names;
            }
        });
    }

    /**
     * Adds each failed rule to the parent's ValidationResult: a missing protocol ID, a missing or
     * invalid epoch group, a missing end time, overlap with the next or previous epoch, and a
     * group without a source.
     */
    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() {
                ValidationResult m = Epoch.super.validate();

                if (getProtocolID() == null || getProtocolID().isEmpty()) {
                    m.put("ProtocolID", getProtocolID());
                }
                if (getEpochGroupRelationship().exists()) {
                    if (!getEpochGroup().isValid()) {
                        m.put("EpochGroup", getEpochGroup(), true);
                    }
                } else {
                    m.put("EpochGroup", null);
                }
                if (getEndTime() == null) {
                    m.put("EndTime", getEndTime());
                }
                // The time comparison is strict, so equal times pass; for example, if this epoch
                // ends at 1000 ms, a next epoch starting at 1000 is fine and one starting at 900
                // is flagged.
                if (getNextEpoch() != null) {
                    if (getNextEpoch().getStartTimestamp().getTime() < getEndTimestamp().getTime()) {
                        m.put("Next Epoch", getNextEpoch(), "The next Epoch's start time should be after the current Epoch's end time");
                    }
                }
                if (getPreviousEpoch() != null) {
                    if (getPreviousEpoch().getEndTimestamp().getTime() > getStartTimestamp().getTime()) {
                        m.put("Previous Epoch", getPreviousEpoch(), "Previous Epoch's end time should be before the current Epoch's start time");
                    }
                }

                // Applies only when a group exists; a missing group was already reported above.
                if (getEpochGroup() != null && getEpochGroup().getSource() == null) {
                    m.put("Source", null, "To be valid, Epochs must be associated with a Source. " +
                            "This can be done by setting the source on any of this Epoch's parent EpochGroups");
                }

                return m;
            }
        });
    }

    /**
     * Returns null when no previous link has been formed.
     */
    public Epoch getPreviousEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            @Override public Epoch call() throws Exception {
                if (!getPreviousEpochRelationship().exists()) {
                    return null;
                }
                return (Epoch) getPreviousEpochRelationship().get();
            }
        });
    }

    /**
     * Clears an existing link first, since the one-to-one relationship can hold only one epoch,
     * and then forms the new one; through the inverse this also updates the other epoch's
     * nextEpoch.
     */
    public void setPreviousEpoch(final Epoch prev) {
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                if (getPreviousEpochRelationship().exists()) {
                    getPreviousEpochRelationship().clear();
                }
                getPreviousEpochRelationship().form(prev);
            }
        });
    }

    /**
     * Returns null when no next link has been formed.
     */
    public Epoch getNextEpoch() {
        return transactionWrapped(new Callable<Epoch>() {
            @Override
            public Epoch call() throws Exception {
                if (!getNextEpochRelationship().exists()) {
                    return null;
                }
                return (Epoch) getNextEpochRelationship().get();
            }
        });
    }

    /**
     * Clears then forms, mirroring setPreviousEpoch, so the inverse previousEpoch on the target is
     * updated too.
     */
    public void setNextEpoch(final Epoch next) {
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                if (getNextEpochRelationship().exists()) {
                    getNextEpochRelationship().clear();
                }
                getNextEpochRelationship().form(next);
            }
        });
    }

    /**
     * After the parent's links, pushes the protocol parameter map (null if none), all stimuli, all
     * responses, derived responses of every user, analysis records and the epoch group onto the
     * visitor.
     */
    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);

        v.push(getProtocolParametersooMap());

        for (Stimulus s : getStimulusSet()) {
            v.push(s);
        }

        for (Response r : getResponseSet()) {
            v.push(r);
        }

        for (DerivedResponse dr : getDerivedResponseSet()) {
            v.push(dr);
        }

        for(AnalysisRecord a : getAnalysisRecords()) {
            v.push(a);
        }
        v.push(getEpochGroup());

        // stimuliMap and responsesMap are just associations and can be collected using stimuliset and responseset

    }

    /**
     * Returns the raw stored ooMap for callers such as hasProtocolParameter and accept, or null
     * when none was formed.
     */
    ooMap getProtocolParametersooMap() {
        return transactionWrapped(new Callable<ooMap>() {
            @Override
            public ooMap call() throws Exception {
                if (!getProtocolParametersRelationship().exists()) return null;
                return (ooMap) getProtocolParametersRelationship().get();
            }
        });
    }

    /**
     * Builds the path from the group's location plus "/Epoch_" and this UUID, so it requires a
     * non-null epoch group.
     */
    @Override public String getSerializedLocation() {
        return getEpochGroup().getSerializedLocation() + "/Epoch_" + this.getUuid();
    }

    /**
     * Adds protocol ID and ISO-formatted start and end to the object dataset, then attaches the
     * parameters and the related object sets as attributes.
     */
    @Override public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        Map data = new HashMap();
        data.put("protocolID",getProtocolID());
        data.put("start",getStartTime().toString());
        data.put("end",getEndTime().toString());

        s.addToObjectDataset(data);

        s.addAttribute(getProtocolParameters(), "protocol_parameters");
        s.addAttribute(getStimulusSet(), "stimuli");
        s.addAttribute(getResponseSet(), "responses");
        s.addAttribute(getDerivedResponseSet(), "derived_responses");
        return s;
    }

    /**
     * Takes a snapshot of the response names now and looks up each response by name through
     * getResponse.
     */
    public Iterable<Response> getResponseIterable() {
        return getResponseIterable(getResponseNamesSet());
    }

    public Iterable<Stimulus> getStimulusIterable() {
        return getStimulusIterable(getStimuliNamesSet());
    }

    /**
     * Uses names from the index entries that already exist, which cover every user only once each
     * has been indexed.
     */
    public Iterable<DerivedResponse> getDerivedResponseIterable() {
        return getDerivedResponseIterable(getDerivedResponseNamesSet());
    }

    /**
     * Takes this user's names, fetches the derived responses of every user under those names, then
     * keeps only those the user owns.
     */
    public Iterable<DerivedResponse> getDerivedResponseIterable(final User user) {
        return Iterables.filter(getDerivedResponseIterable(getDerivedResponseNames(user)), new Predicate<DerivedResponse>() {
            @Override
            public boolean apply(DerivedResponse d) {
                return d.getOwner().getUuid().equals(user.getUuid());
            }
        });
    }

    /**
     * For each name, getDerivedResponseSet(name) supplies the matching derived responses of all
     * users, and Iterables.concat joins the per-name results into one iterable.
     */
    private Iterable<DerivedResponse> getDerivedResponseIterable(Collection<String> names) {
        return Iterables.concat(new NamedDistributedAssociationIterable(names,
                new NamedDistributedAssociationFunc<DerivedResponse>() {
                    @Override
                    public Iterable<DerivedResponse> get(String name) {
                        return getDerivedResponseSet(name);
                    }
                }));
    }

    /**
     * Each call to iterator() walks the captured name set from the start, resolving every name
     * through getStimulus.
     */
    private Iterable<Stimulus> getStimulusIterable(final Set<String> names) {
        return new Iterable<Stimulus>() {
            @Override public Iterator<Stimulus> iterator() {
                return new NamedAssociationIterator<Stimulus>(names.iterator(), new NamedAssociationGetter<Stimulus>() {
                    @Override
                    public Stimulus get(String name) {
                        return getStimulus(name);
                    }
                });
            }
        };
    }

    /**
     * Same pattern as getStimulusIterable, resolving each captured device name through
     * getResponse.
     */
    private Iterable<Response> getResponseIterable(final Set<String> names) {
        return new Iterable<Response>() {
            @Override public Iterator<Response> iterator() {
                return new NamedAssociationIterator<Response>(names.iterator(), new NamedAssociationGetter<Response>() {
                    @Override
                    public Response get(String name) {
                        return getResponse(name);
                    }
                });
            }
        };
    }
}
