/*
 * Edits the FTP user name and password kept in the private "pai_config" preferences. The fields
 * start from the stored values or from built-in defaults, and Save writes both back, sets
 * RESULT_OK and closes.
 */
package com.example.paicam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** FTP 账号设置：编辑用户名和密码，保存到 "pai_config" 后返回设置页 */
public class AppSetupFtpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_ftp);
        final SharedPreferences prefs = getSharedPreferences("pai_config", MODE_PRIVATE);
        final EditText username = findViewById(R.id.setup_ftp_username);
        final EditText password = findViewById(R.id.setup_ftp_password);
        username.setText(prefs.getString("pai_ftp_username", "Pai"));
        password.setText(prefs.getString("pai_ftp_password", "123456"));

        findViewById(R.id.setup_ftp_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed; the password is stored exactly as typed. apply()
                // updates the preferences in memory at once and writes them to disk in the
                // background.
                prefs.edit()
                        .putString("pai_ftp_username", username.getText().toString().trim())
                        .putString("pai_ftp_password", password.getText().toString())
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
