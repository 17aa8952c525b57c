// 替身：Cocos 引擎的 CocosActivity（引擎本身无法获得）。只是一个普通的 Activity，不渲染、不跑脚本。
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
    public void initSensorHandler() {
    }
}
