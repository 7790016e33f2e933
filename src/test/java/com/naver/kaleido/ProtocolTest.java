/*
 * Tests that protocol messages, operations and data properties come back unchanged from their byte
 * forms, and that config loading and logging setup leave the expected state. The helpers stamp,
 * pack and roundTrip build and check the values the first two tests encode. stamp keeps one static
 * counter, so ids keep rising across tests in the same run. The config and logback tests change
 * process-wide static state, and they restore it in a finally block or by detaching the appenders.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.read.ListAppender;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivLogHelper.LogHelper;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivProtocol.Request;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * The wire and storage forms: messages, operations, properties, settings and logging.
 */
public class ProtocolTest {
    /**
     * JUnit gives each test a new empty directory and deletes it afterwards, so the config test's
     * JSON file never outlives it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every call to stamp in the run and never reset, so no two stamped operations get
     * the same lamport or seq.
     */
    private static int lamport = 0;

    /**
     * Gives the operation an id of client 7, as the data type does before storing it.
     */
    private static <T extends Operation> T stamp(T op) {
        // Builds a distinct id from the counter: the first call gives lamport 1 and seq
        // Integer.MIN_VALUE + 1, the second gives lamport 2 and seq Integer.MIN_VALUE + 2. Later
        // calls keep both values rising together.
        OperationId id = new OperationId();
        id.setClientNum(7);
        id.setLamport(++lamport);
        id.setSeq(Integer.MIN_VALUE + lamport);
        op.setOpId(id);
        return op;
    }

    private static KaleidoIntCnt intCnt() {
        // A counter with a fresh Dtuid, the name "cnt" and a test property, used as the payload of
        // create and snapshot operations.
        return new KaleidoIntCnt(new Dtuid(), "cnt", 7, DataProperty.createForTest());
    }

    private static OpQueuePack pack(byte flags, Operation... ops) {
        // Operations go into the queue in argument order; with no arguments the pack carries an
        // empty queue, as the OpQueuePackOperation case uses.
        OpQueue queue = new OpQueue();
        for (Operation op : ops) {
            queue.append(op);
        }
        // Everything but the flags and the queue is fixed, so two packs differ only in those and
        // compare by their contents.
        return new OpQueuePack(new Dtuid(), "cnt", FullDataType.INTCNT.code, (short) 3, queue, new CheckPoint(5, 7),
                flags, new FullDataTypeSpec());
    }

    /**
     * Every field the message class declares, as text.
     */
    private static List<String> fields(Request request) throws IllegalAccessException {
        List<String> values = new ArrayList<>();
        // Only fields declared on the runtime class itself are read, not inherited ones; both
        // requests passed in have the same class, so the lists line up pair by pair.
        for (Field f : request.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                // Needed to read private message fields; each value is turned into text through
                // its toString.
                f.setAccessible(true);
                values.add(f.getName() + "=" + f.get(request));
            }
        }
        return values;
    }

    private static <T extends Request> T roundTrip(T request, T decoded) throws IllegalAccessException {
        // Checks run from coarse to fine: class, then client number, then each declared field,
        // then the re-encoded bytes. A lossy encoding fails even when the equals checks pass.
        assertEquals(request.getClass(), decoded.getClass());
        assertEquals(request.getClientNum(), decoded.getClientNum());
        assertEquals(fields(request), fields(decoded));
        assertArrayEquals(request.toBytes(), decoded.toBytes());
        return decoded;
    }

    private static <T extends Request> T roundTrip(T request) throws IllegalAccessException {
        // Encodes the request and decodes it straight back; the two-argument form lets a caller
        // insert another step, such as Base64, between the two.
        return roundTrip(request, Request.<T>decode(request.toBytes()));
    }

    @Test
    public void everyMessageDecodesToEqualFields() throws Exception {
        Dtuid uid = new Dtuid();
        roundTrip(new PrivProtocol.ClientCreate(new Cuid(), (byte) 1));
        roundTrip(new PrivProtocol.ClientCreateReply(5, (byte) 1, 12345L, uid));
        roundTrip(new PrivProtocol.ClientActivate(5, new Cuid(), (byte) 1, uid));
        roundTrip(new PrivProtocol.ClientActivateReply(5, (byte) -3));
        roundTrip(new PrivProtocol.ClientInactivate(5));
        KaleidoIntCnt cnt = intCnt();
        // The first pack carries a create and an increment under the CREATE flag, the second an
        // error under the ERROR flag. Both flag paths are then encoded inside each push and pull
        // message.
        List<OpQueuePack> packs = Arrays.asList(
                pack(OpQueuePack.CREATE, stamp(new PrivOperations.CreateOperation(cnt)), stamp(new KaleidoIntCnt.IncOperation(3))),
                pack(OpQueuePack.ERROR, stamp(new PrivOperations.ErrorOperation(FullDataResult.ERR_NOT_EXIST))));
        roundTrip(new PrivProtocol.ClientPushPull(5, 9, packs));
        roundTrip(new PrivProtocol.ClientPushPullReply(5, 9, packs));
        PrivProtocol.ServerPushOnly push = new PrivProtocol.ServerPushOnly(5, packs);
        // This message also goes through its Base64 form before the byte decode, so both encodings
        // must keep every field.
        roundTrip(push, Request.<PrivProtocol.ServerPushOnly>decode(PrivProtocol.ServerPushOnly.decodeBase64(push.encodeBase64())));
        roundTrip(new PrivProtocol.ClientUserQuery(5, "bob", true));
        roundTrip(new PrivProtocol.ClientUserQueryReply(5, uid, "bob"));
        roundTrip(new PrivProtocol.SessionIOUrlRequest(5));
        roundTrip(new PrivProtocol.SessionIOUrlReply(5, (short) 200, "url", "auth", "hook"));
        // A missing owner is written as Dtuid.nullOne and reads back as it.
        assertEquals(Dtuid.nullOne, Request.<PrivProtocol.ClientCreateReply>decode(
                new PrivProtocol.ClientCreateReply(5, (byte) 1, 1L, null).toBytes()).owner);
    }

    @Test
    public void everyOperationKindSurvivesItsBytes() throws Exception {
        KaleidoIntCnt cnt = intCnt();
        Map<Object, Object> entries = new HashMap<>();
        entries.put("a", 1);
        // The linked-list position key is not reachable from here, so its class and its
        // constructor taking a timestamp and an int are looked up by name and opened by
        // reflection.
        Class<?> hashKey = Class.forName("com.naver.kaleido.KaleidoLinkedList$HashKey");
        Constructor<?> newKey = hashKey.getDeclaredConstructor(Timestamp.class, int.class);
        newKey.setAccessible(true);
        Object pos = newKey.newInstance(new Timestamp(new OperationId()), 2);
        List<Operation> ops = new ArrayList<>(Arrays.asList(
                new PrivOperations.CreateOperation(cnt),
                new PrivOperations.DeleteOperation(),
                new PrivOperations.ErrorOperation(FullDataResult.ERR_PROTOCOL_VIOLATION),
                PrivOperations.PropertyOperation.createForCustom("MaxPullSize", "100"),
                new PrivOperations.SnapshotOperation(cnt, 9),
                new PrivOperations.OpQueuePackOperation(FullDataState.ATTACHED, pack((byte) 0), new CheckPoint(4, 2)),
                new KaleidoIntCnt.IncOperation(-4),
                new KaleidoRealCnt.IncOperation(1.5),
                new KaleidoVariable.SetOperation("v"),
                new KaleidoArray.SetOperation(1, 42L),
                new KaleidoArray.MSetOperation(0, Arrays.<Object>asList("x", null)),
                new KaleidoHashMap.PutOperation("k", new byte[]{1, 2}),
                new KaleidoHashMap.RemoveOperation("k"),
                new KaleidoHashMap.MPutOperation(entries),
                new KaleidoHashMap.MRemoveOperation(new Object[]{"a", 3})));
        // These operation constructors take the position key type, so they too are called by
        // reflection with the key built above.
        ops.add((Operation) KaleidoLinkedList.SetOperation.class.getDeclaredConstructor(hashKey, Object.class).newInstance(pos, "s"));
        ops.add((Operation) KaleidoLinkedList.AddOperation.class.getDeclaredConstructor(hashKey, Object.class).newInstance(pos, 5));
        ops.add((Operation) KaleidoLinkedList.MAddOperation.class.getDeclaredConstructor(hashKey, java.util.Collection.class)
                .newInstance(pos, Arrays.asList("p", "q")));
        ops.add((Operation) KaleidoLinkedList.RemoveOperation.class.getDeclaredConstructor(hashKey).newInstance(pos));
        ops.add((Operation) KaleidoLinkedList.MRemoveOperation.class.getDeclaredConstructor(List.class)
                .newInstance(Arrays.asList(pos, pos)));

        // Records the type of each operation tried, so the final check can tell whether any kind
        // is left out.
        EnumSet<OperationType> seen = EnumSet.noneOf(OperationType.class);
        for (Operation op : ops) {
            // Each operation gets an id and the LOCAL_DELETING state before encoding, so these
            // must also survive the bytes for the equals check to pass.
            stamp(op).setDataState(FullDataState.LOCAL_DELETING);
            Operation decoded = Operation.decode(op.toBytes());
            assertEquals(op.toString(), op, decoded);
            // Re-encoding the decoded operation must give the same bytes, which catches a field
            // that decodes but then writes back differently.
            assertArrayEquals(op.toString(), op.toBytes(), decoded.toBytes());
            seen.add(op.getType());
        }
        // Fails whenever OperationType gains a value that no operation in the list above has, so
        // each new kind must be added here.
        assertEquals(EnumSet.allOf(OperationType.class), seen);
    }

    @Test
    public void dataPropertySurvivesBothForms() {
        Dtuid owner = new Dtuid();
        Dtuid user = new Dtuid();
        Timestamp ts = new Timestamp(new OperationId());
        Map<Dtuid, Ace> acl = new HashMap<>();
        acl.put(user, new Ace(FullPermission.READ_WRITE, ts));
        Map<String, Custom> custom = new HashMap<>();
        custom.put("MaxPullSize", new Custom("100", ts));
        // The group ACL is passed as null, which the operation form must also keep as null.
        DataProperty property = new DataProperty(owner, new Ace(PublicPermission.ALL_READ_LOGIN_READ_WRITE, ts), acl, null, custom);

        // The storage form, with false, must keep every field, so the whole property is compared;
        // clone must also give an equal value.
        assertEquals(property, DataProperty.fromBytes(property.toBytes(false), false));
        assertEquals(property, property.clone());
        // A missing public entry equals only a missing one.
        assertNotEquals(new DataProperty(owner, null, acl, null, custom), property);

        // The operation form drops the timestamps of the lists and carries the owner last.
        DataProperty forOp = DataProperty.fromBytes(property.toBytes(true), true);
        // Since timestamps are dropped, parts are compared one by one: owner, permission codes
        // mapped back to enums, the custom value and the absent group ACL.
        assertEquals(owner, forOp.getOwner());
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ_WRITE, PublicPermission.fromCode(forOp.getPublicAce().getCode()));
        assertEquals(FullPermission.READ_WRITE, FullPermission.fromCode(forOp.getPermittedUserAcl().get(user).getCode()));
        assertEquals("100", forOp.getCustom("MaxPullSize"));
        assertNull(forOp.getGroupAcl());
    }

    @Test
    public void configLoadChangesOnlyWhatItNames() throws Exception {
        // Config is static, so the old values are saved here and restored in the finally block,
        // keeping other tests unaffected.
        int timeout = Config.Kaleido.getTimeout();
        int localBuffer = Config.Kaleido.getMaxLocalBuffer();
        File json = folder.newFile("kaleido.json");
        // The file names only Timeout and the environment, so the max local buffer must keep the
        // value read before the load.
        Files.write(json.toPath(), ("{\"Kaleido\": {\"Timeout\": 1234, \"Environment\": \"local\", \"EnvironmentInfo\": "
                + "{\"requestHost\": \"localhost\", \"requestPort\": 9999, \"requestAddressFormat\": \"/v1/%s\", "
                + "\"pushHost\": \"localhost\", \"pushPort\": 9999, \"pushAddressFormat\": \"/v1/push/%d\"}}}").getBytes("UTF-8"));
        try {
            Config.load(Config.class, json.toURI().toString());
            assertEquals(1234, Config.Kaleido.getTimeout().intValue());
            assertEquals(localBuffer, Config.Kaleido.getMaxLocalBuffer().intValue());
            assertEquals("http://localhost:9999/v1/%s", Config.Kaleido.getRequestURL());
            assertEquals("ws://localhost:9999/v1/push/%d", Config.Kaleido.getPushURL());

            // A dump loads back.
            StringWriter dump = new StringWriter();
            Config.dump(Config.class, dump);
            // Clearing the environment first shows that the reload from the dump, not the earlier
            // load, puts the URL back.
            Config.Kaleido.setEnvironmentInfo(null);
            Config.load(Config.class, new ByteArrayInputStream(dump.toString().getBytes("UTF-8")));
            assertEquals("http://localhost:9999/v1/%s", Config.Kaleido.getRequestURL());

            // A custom environment is validated on every use.
            Config.Kaleido.setEnvironmentInfo(new EnvironmentInformation("localhost", 9999, "/v1/", "localhost", 9999, "/v1/push/%d"));
            try {
                Config.Kaleido.getRequestURL();
                fail("a request address without %s is accepted");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // Restores the saved timeout and clears both environment settings, whether the checks
            // above passed or failed.
            Config.Kaleido.setTimeout(timeout);
            Config.Kaleido.setEnvironment(null);
            Config.Kaleido.setEnvironmentInfo(null);
        }
    }

    @Test
    public void unknownRequestsAndOtherVersionsAreRefused() {
        byte[] unknown = new PrivProtocol.ClientInactivate(5).toBytes();
        // Bytes 2 and 3 hold the request number high byte first: 3 * 256 + 0xE7 (231) gives 999.
        // It is read as an unknown request and throws rather than returning null.
        unknown[2] = 3;
        unknown[3] = (byte) 0xE7; // request number 999
        try {
            Request.decode(unknown);
            fail("an unknown request number is decoded");
        } catch (KaleidoRuntimeException expected) {
        }

        byte[] otherVersion = new PrivProtocol.ClientInactivate(5).toBytes();
        // Byte 1 holds the protocol version; a different version makes decode return null instead
        // of throwing.
        otherVersion[1] = (byte) (Request.PROTOCOL_VERSION + 1);
        assertNull(Request.decode(otherVersion));
        // Still null when cut to five bytes, so the version is checked before the rest of the
        // message is read.
        assertNull(Request.decode(Arrays.copyOf(otherVersion, 5)));
    }

    @Test
    public void logHelperLogsEachBatchAtItsOwnLevel() {
        Logger logger = (Logger) LoggerFactory.getLogger("log-helper-test");
        // TRACE level and no additivity make every event reach only the list appender, including
        // the trace one.
        logger.setLevel(Level.TRACE);
        logger.setAdditive(false);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        logger.addAppender(events);
        LogHelper helper = new LogHelper(logger);
        // A chain is one batch closed by loggingOut: info then warn comes out as one event at
        // WARN, since the second event recorded is the TRACE one.
        helper.info("first").warn("second").loggingOut();
        helper.trace("third").loggingOut();
        assertEquals(Level.WARN, events.list.get(0).getLevel());
        assertEquals(Level.TRACE, events.list.get(1).getLevel());
    }

    @Test
    public void logbackManagerAddsEachAppenderOnce() {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Each enable call runs twice; a second call must not attach a duplicate appender.
        for (int i = 0; i < 2; i++) {
            LogbackManager.enableConsoleAppender();
            LogbackManager.enableConsoleAsyncAppender();
            LogbackManager.enableNelo2Appender("kaleido-test");
            LogbackManager.enableNelo2AsyncAppender("kaleido-test");
        }
        LogbackManager.setLevel(Level.WARN);
        List<String> names = new ArrayList<>();
        for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext(); ) {
            names.add(it.next().getName());
        }
        // Sorting makes the check independent of the order in which appenders were attached.
        Collections.sort(names);
        // Detached and stopped before the asserts, so a failing check still leaves the root logger
        // without these appenders for other tests.
        root.detachAndStopAllAppenders();
        assertEquals(Arrays.asList("KALEIDO_NELO2", "KALEIDO_NELO2_ASYNC", "KALEIDO_STDOUT", "KALEIDO_STDOUT_ASYNC"), names);
        assertEquals(Level.WARN, root.getLevel());
    }
}
