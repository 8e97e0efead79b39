package com.melvovio.app.loopdcontainer;

import com.melvovio.app.ExtrasActivity;

/**
 * The Loopd container's first-run wizard, opened by startup with the launch's extras.
 */
public class LoopdWizardActivity extends ExtrasActivity {
}
