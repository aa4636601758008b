/*
 * Shows the act_storehouse_detail layout and adds nothing beyond inflating it.
 */
package dortatro.smartpos;

import android.app.Activity;
import android.os.Bundle;

/**
 * 창고 정보 상세보기
 */

public class StorehouseDetailAct extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_storehouse_detail);
    }
}
