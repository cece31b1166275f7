package cn.fentelin.udrive.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fentelin.udrive.R;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

/**
 * 添加网盘: pick a cloud drive and sign in to it. A granted sign-in goes back to the caller as the new drive's
 * server string ("SERVER_STR", result 1246).
 * The drives' OAuth sign-in services are not rebuilt: {@link DriveSignIn} is a plain stand-in for them that grants
 * nothing, so the screen ends with RESULT_CANCELED, as when no drive is added.
 */
public class ActivityThirdPartyOAuth extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Shows in Log output only when this screen is picked; used by the sign-in helper below.
     */
    private static final String TAG = "ActivityThirdPartyOAuth";
    /**
     * Callers take the new drive only under this code; only then does the result intent carry
     * SERVER_STR.
     */
    public static final int RESULT_DRIVE_ADDED = 1246;
    public static final String SERVER_STR = "SERVER_STR";

    // in the order of R.array.cloud_drives
    private static final int[] DRIVES = {IProtocol.ONEDRIVE, IProtocol.GOOGLEDRIVE, IProtocol.DROPBOX, IProtocol.BOX, IProtocol.SUGARSYNC};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_oauth);
        initActionBar();
        ListView lv_drives = findViewById(R.id.lv_drives);
        lv_drives.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.cloud_drives)));
        lv_drives.setOnItemClickListener(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.action_bar_title_navi, new LinearLayout(this), false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(view);
            view.findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the default RESULT_CANCELED, the same as
                    // a refused sign-in.
                    finish();
                }
            });
            ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.cloud_drive_add);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes DRIVES, so R.array.cloud_drives must keep this length and
        // order; an extra row throws ArrayIndexOutOfBoundsException.
        String serverStr = DriveSignIn.signIn(this, DRIVES[position]);
        // A null server string means no drive is added: the caller gets RESULT_CANCELED with no
        // intent.
        if (serverStr == null) {
            Toast.makeText(this, R.string.cloud_drive_sign_in_refused, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_DRIVE_ADDED, new Intent().putExtra(SERVER_STR, serverStr));
        }
        // One pick ends the screen whichever way the sign-in went.
        finish();
    }

    /** Stand-in for the cloud drives' OAuth sign-in services (not part of this build): it grants no sign-in. */
    static final class DriveSignIn {

        /** The signed-in drive's server string, or null when the sign-in is not granted. */
        static String signIn(Context context, int driveType) {
            Log.i(TAG, "no sign-in service for drive type " + driveType);
            // Null for every drive type, so each pick shows the refusal toast and cancels.
            return null;
        }
    }
}
