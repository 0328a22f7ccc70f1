package com.example.paicam;

import com.example.paicam.host.Phone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the app on the stand-in phone and stops it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Phone phone;

    protected Phone startPhone(String pcAddress) {
        return phone = new Phone(pcAddress);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            phone.idle(20);
            Thread.sleep(20);
        }
    }

    @After
    public void stopPhone() {
        if (phone != null) phone.stop();
    }
}
