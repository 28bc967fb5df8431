package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTestCase {

    @Test
    public void showsBothTabs() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("文章", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.add_content_button));
    }
}
