/*
 * Builds an ACTION_MAIN intent that carries the uri system property as its data when one is given,
 * and drives AppActivity through create, start and resume. It then calls the inherited idle()
 * before printing a confirmation line.
 */
package com.fenvero.gamebox;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * 启动应用，不是测试：在Robolectric里依次create、start、resume AppActivity，日志输出到stdout。
 * mvn -q test -Dtest=Launch [-Duri=gamebox://open?phone=..&pwd=..]
 */
public class Launch extends AppTestBase {
    @Test
    public void launch() {
        // Set before the activity is built, so log calls made during onCreate already reach
        // stdout.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("uri");
        // Without -Duri the intent carries no data at all.
        if (uri != null) intent.setData(Uri.parse(uri));
        Robolectric.buildActivity(AppActivity.class, intent).create().start().resume();
        idle();
        System.out.println("AppActivity started" + (uri == null ? "" : " with " + uri));
    }
}
