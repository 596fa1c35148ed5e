// Stand-in for Firebase Cloud Messaging (a Google push service that can't be had here): it keeps
// the names of the subscribed topics and answers each call with a completed play-services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Records the topic locally and returns an already completed Task, whereas Firebase registers
     * it remotely and its Task may complete later or fail.
     */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this app is subscribed to now. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
