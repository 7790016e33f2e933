package com.naver.kaleido.example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.naver.kaleido.Authentication;
import com.naver.kaleido.DataHandler;
import com.naver.kaleido.KaleidoAcl;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoDataType;
import com.naver.kaleido.KaleidoHashMap;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.KaleidoManager;
import com.naver.kaleido.OnConnect;
import com.naver.kaleido.OnRemote;
import com.naver.kaleido.OnState;
import com.naver.kaleido.PublicPermission;
import com.naver.kaleido.SyncAgent;

/**
 * Two users share a counter and a hash map through the Kaleido server stand-in: alice creates
 * them, bob attaches them, both change them, and each client then shows what it holds and what
 * its handlers were told. The settings file (first argument, by default
 * example/kaleido-example.json) points the SDK at the stand-in on localhost.
 */
public class Example {

    /**
     * Records every callback of the data types it is set on, under the client's name.
     */
    static class Recorder<T extends KaleidoDataType> implements DataHandler<T> {
        final List<String> told = new CopyOnWriteArrayList<>();
        final CountDownLatch attached;

        Recorder(int attachments) {
            attached = new CountDownLatch(attachments);
        }

        @Override
        public void onStateChanged(OnState<T> state) {
            told.add(state.getMessage());
            if (state.getCode() == OnState.Code.OK_ATTACH) {
                attached.countDown();
            }
        }

        @Override
        public void onRemoteOperations(OnRemote<T> remote) {
            told.add("\"" + remote.getData().getKey() + "\" applied remote operations " + remote.getReplayer().getOperations());
        }
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args.length > 0 ? args[0] : "example/kaleido-example.json"));
    }

    /**
     * Returns the exit status: 0 when both clients end with the same values.
     */
    static int run(String settings) throws Exception {
        File storage = Files.createTempDirectory("kaleido-example").toFile();
        KaleidoManager.init(storage.getPath(), new File(settings).toURI().toString());

        KaleidoClient alice = KaleidoManager.getClient("example", "alice-laptop", Authentication.normal("alice"));
        KaleidoClient bob = KaleidoManager.getClient("example", "bob-phone", Authentication.normal("bob"));
        for (KaleidoClient client : new KaleidoClient[]{alice, bob}) {
            OnConnect connected = client.connect(new SyncAgent()).get(30, TimeUnit.SECONDS);
            System.out.println(client.getName() + " connect: " + connected);
            if (connected.isError()) {
                System.out.println("The Kaleido server stand-in does not answer at the address in " + settings
                        + ". Start it first (see README.md): mvn -q test-compile exec:java@server");
                return 1;
            }
        }

        // Logged-in users may read and write what alice creates from now on.
        alice.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_READ_WRITE));
        Recorder<KaleidoDataType> aliceTold = new Recorder<>(2);
        KaleidoIntCnt aliceVisits = KaleidoIntCnt.create(alice, "visits", null, 10, aliceTold);
        KaleidoHashMap<String, String> aliceProfile = KaleidoHashMap.create(alice, "profile", null, String.class, String.class, aliceTold);
        alice.sync().get(30, TimeUnit.SECONDS);
        aliceTold.attached.await(30, TimeUnit.SECONDS);

        Recorder<KaleidoDataType> bobTold = new Recorder<>(2);
        KaleidoIntCnt bobVisits = KaleidoIntCnt.attach(bob, "visits", null, bobTold);
        KaleidoHashMap<String, String> bobProfile = KaleidoHashMap.attach(bob, "profile", null, String.class, String.class, bobTold);
        if (!bobTold.attached.await(30, TimeUnit.SECONDS)) {
            System.out.println("bob could not attach the data types: " + bobTold.told);
            return 1;
        }

        aliceVisits.inc(5);
        aliceProfile.put("name", "Alice");
        bobVisits.inc(2);
        bobProfile.put("city", "Seoul");
        alice.sync().get(30, TimeUnit.SECONDS);
        bob.sync().get(30, TimeUnit.SECONDS);

        // Each change reaches the other client through the server's push and the pull it causes.
        long deadline = System.currentTimeMillis() + 30000;
        while ((aliceVisits.get() != 17 || bobVisits.get() != 17 || aliceProfile.size() != 2 || bobProfile.size() != 2)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(500);

        show("alice", aliceVisits, aliceProfile, aliceTold.told);
        show("bob", bobVisits, bobProfile, bobTold.told);
        boolean same = aliceVisits.get() == bobVisits.get() && aliceProfile.getAsNativeObject().equals(bobProfile.getAsNativeObject());
        System.out.println(same ? "Both clients hold the same values." : "The clients differ.");

        KaleidoManager.destroyClient(alice);
        KaleidoManager.destroyClient(bob);
        return same ? 0 : 1;
    }

    private static void show(String user, KaleidoIntCnt visits, KaleidoHashMap<String, String> profile, List<String> told) {
        System.out.println(user + " holds visits = " + visits.get() + ", profile = " + profile.getAsNativeObject());
        for (String line : told) {
            System.out.println("  " + user + "'s handler was told: " + line);
        }
    }
}
