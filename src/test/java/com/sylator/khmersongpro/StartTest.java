package com.sylator.khmersongpro;

import static org.junit.Assert.assertNotNull;

import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.database.RealmRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsBundledAndServerSongs() throws Exception {
        ActivityController<KSBaseActivity> main = AppHarness.start();
        assertNotNull(RealmRepository.getSongById(101));
        assertNotNull(RealmRepository.getSongById(107));
    }
}
