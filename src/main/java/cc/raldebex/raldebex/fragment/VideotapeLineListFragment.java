/*
 * Shows a list of named video lines that is handed in through setListItem; netData is empty, so it
 * fetches nothing itself. Tapping a row opens LiveVideoWebActivity with that item's url.
 */
package cc.raldebex.raldebex.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.LiveVideoWebActivity;
import cc.raldebex.raldebex.base.BaseListFragment2;
import cc.raldebex.raldebex.model.Videotape;

import java.util.List;

public class VideotapeLineListFragment extends BaseListFragment2 {

    List<Videotape.VideotapeItem> listItem;

    public void setListItem(List<Videotape.VideotapeItem> listItem){
        this.listItem=listItem;
        notifyDataSetChanged();
    }

    @Override
    public void netData() {

    }

    /**
     * Also switches the empty view: an empty list shows no_data, a non-empty one closes it, and a
     * null list returns 0 without touching it.
     */
    @Override
    public int getCount() {
        if (listItem == null)
            return 0;
        int size=listItem.size();

        if(size==0)
            mErrorViewUtil.showError(getString(R.string.no_data));
        else
            mErrorViewUtil.close();
        return size;
    }

    @Override
    public View getView(int position, View v, ViewGroup group) {
        if(v==null){
            v= LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_videotape_line,null);
        }
        Videotape.VideotapeItem item=listItem.get(position);
        TextView tvText= v.findViewById(R.id.tvText);
        tvText.setText(item.name);
        // The item is kept in the tag so the click handler reads the row's current item.
        tvText.setTag(item);
        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Videotape.VideotapeItem item= (Videotape.VideotapeItem) v.getTag();
                LiveVideoWebActivity.startAction(getActivity(),item.url);
            }
        });

        return v;
    }
}
