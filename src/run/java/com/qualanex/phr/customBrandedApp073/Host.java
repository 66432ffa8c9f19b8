package com.qualanex.phr.customBrandedApp073;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Android host's part under Robolectric, for the runners and the tests: it runs the main
 * looper, creates the activities that the app starts and hands a link to the activity that takes it.
 */
public final class Host {

    private Host() {
    }

    /** Runs a runner's Robolectric test method outside the tests, and exits with its outcome. */
    public static void run(Class<?> runner) {
        // JUnitCore runs the class under its Robolectric runner, so the Android environment exists
        // only inside the test method.
        Result result = JUnitCore.runClasses(runner);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 0 only when every test passed, 1 otherwise, so a script can tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper, as Android's runs while network results arrive, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds of wall-clock time, so an answer that never comes fails the
        // run instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            // Runs what is posted to the main looper, where the library's answers arrive; the 10
            // ms sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs call on a thread other than the main one, as blocking network calls must, and returns its result. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // A separate thread, so a call that blocks never stops the main looper, which await keeps
        // running meanwhile.
        new Thread(task).start();
        await(task::isDone);
        // The task is done by now, so get returns at once; an exception from call comes back
        // wrapped in ExecutionException.
        return task.get();
    }

    /** The intent of the activity that the app started last, which Robolectric records. */
    public static Intent nextStarted() {
        // Robolectric removes the intent it returns from its record; null when nothing is
        // recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and resumes the activity that the app started last, then runs what it posted. */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, nextStarted()).setup();
        // Runs what the activity posted while resuming, such as its own start of a further
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens a link as Android does: in the activity whose intent filter takes it. */
    public static void openLink(String link) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolved against the manifest's intent filters; a link no activity takes gives null here
        // and a NullPointerException.
        String activity = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // Built with the link as its intent, so the activity sees it as Android would deliver it.
        Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
    }
}
