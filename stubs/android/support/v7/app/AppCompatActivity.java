// Stand-in for appcompat-v7 AppCompatActivity (not served): a plain support-v4 FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
