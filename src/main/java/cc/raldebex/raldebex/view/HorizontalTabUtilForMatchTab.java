/*
 * Extends the tab builder so that, once team info is set, a Label tab whose type is "-1" becomes a
 * 30dp team logo image loaded from the team's logo URI; every other title falls back to the
 * parent's text tab. setTeamInfo has to be called before setTabList, because tabs are created only
 * there.
 */
package cc.raldebex.raldebex.view;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cc.raldebex.raldebex.model.Label;
import cc.raldebex.raldebex.model.TeamInfo;
import cc.raldebex.raldebex.util.DensityUtil;

import com.facebook.drawee.view.SimpleDraweeView;

public class HorizontalTabUtilForMatchTab<T> extends HorizontalTabUtil<T> {


//可以设置用于展示team logo 的属性，加了第一个有图的
    TeamInfo teamInfo;
    public HorizontalTabUtilForMatchTab(View Tab, ViewPager mViewPager) {
        super(Tab, mViewPager);
    }


    public void setTeamInfo(TeamInfo teamInfo){
        this.teamInfo=teamInfo;
    }


    ///创建view
    @Override
    public View createTabView(int i, int tabSize, T title) {

        // Both a team and a Label with type "-1" are needed; anything else gets the normal text
        // tab.
        if(teamInfo!=null&&title instanceof Label){
            if("-1".equals(((Label)title).type)){

                SimpleDraweeView logoView=new SimpleDraweeView(Tab.getContext());
                // The logo is not a TextView, so the parent's color changes skip it, while the
                // selection zoom and reset still apply.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px( Tab.getContext(),30),DensityUtil.dip2px( Tab.getContext(),30));

                int margin= DensityUtil.dip2px( Tab.getContext(),10);

                if (i == 0)
                    layoutParams.setMargins(margin, 0, margin, 0);
                else if (i == tabSize - 1)
                    layoutParams.setMargins(margin, 0, margin, 0);
                else
                    layoutParams.setMargins(margin, 0, margin, 0);

                layoutParams.gravity=Gravity.CENTER_VERTICAL;
                logoView.setLayoutParams(layoutParams);

                logoView.setImageURI(teamInfo.logo);


                return logoView;
            }
        }

        return super.createTabView(i, tabSize, title);
    }
}
