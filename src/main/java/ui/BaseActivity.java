/*
 * Abstract activity declaring click and seek-bar listeners, whose callbacks concrete subclasses
 * implement.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

public abstract class BaseActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
}
