package cn.fentelin.udrive.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens with an AppCompat toolbar.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
}
