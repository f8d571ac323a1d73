package cc.raldebex.raldebex.application;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's host adaptation: it creates this class in place of the manifest's application.
 * Under Robolectric there is no native library directory, so SoLoader is put in test mode before
 * Fresco is initialised.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
