/*
 * Lists the apps of one report entry with their mobile data. blockList is the caller's list and is
 * changed in place, so the detail screen can hand it back to the report. Ticking or clearing a box
 * updates blockList and sends a NetControlInfo with BLOCK_MOBILE or ALLOWED to BlockAppManager.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.manager.BlockAppManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.List;

import aza.internet.connection.speed.test.R;

/**
 * The apps of one report row with their mobile data. An installed app's box blocks its mobile
 * data in the firewall; blockList follows the boxes and goes back to the report.
 */
public class TrafficDetailAdapter extends BaseAdapter {
    private final Context context;
    private final List<TrafficRankInfo> infos;
    private final List<String> blockList;

    /** type and saturday are kept as the callers pass them; no row depends on them. */
    public TrafficDetailAdapter(Context context, int type, boolean saturday, List<TrafficRankInfo> infos,
            List<String> blockList) {
        this.context = context;
        this.infos = infos;
        this.blockList = blockList;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public TrafficRankInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_traffic_detail, parent, false);
        }
        final TrafficRankInfo info = infos.get(position);
        AppIconLoader.setImage(info.getPname(), context.getPackageManager(), (ImageView) view.findViewById(R.id.iv_app_icon));
        ((TextView) view.findViewById(R.id.tv_app_name)).setText(info.appName == null ? info.getPname() : info.appName);
        ((TextView) view.findViewById(R.id.tv_app_traffic)).setText(FileSizeUtils.formatFileSize(context, info.trafficBytes));

        CheckBox block = (CheckBox) view.findViewById(R.id.cb_block);
        // Clears any checked-change listener so that the setChecked call made while binding
        // triggers no handler. Blocking changes come only through the click listener, which fires
        // on user taps, so rebinding a recycled row never changes what is blocked.
        block.setOnCheckedChangeListener(null);
        // Only entries of TYPE_APP get a box; other kinds of traffic cannot be blocked here.
        block.setVisibility(info.appType == TrafficRankInfo.TYPE_APP ? View.VISIBLE : View.GONE);
        block.setChecked(blockList.contains(info.getPname()));
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBlocked(info, ((CheckBox) v).isChecked());
            }
        });
        return view;
    }

    private void setBlocked(TrafficRankInfo info, boolean blocked) {
        String pkg = info.getPname();
        // Removing the package before the add keeps it in the list at most once, even if blocking
        // is chosen twice.
        blockList.remove(pkg);
        if (blocked) {
            blockList.add(pkg);
        }
        // The uid stays -1 when the package cannot be found, and the NetControlInfo is still sent
        // with that value.
        int uid = -1;
        try {
            uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            // Uninstalled meanwhile: the choice is stored by package alone.
        }
        BlockAppManager.getInstance(context).updateBlockApp(new NetControlInfo(pkg, info.appName, uid,
                blocked ? NetControlInfo.BLOCK_MOBILE : NetControlInfo.ALLOWED));
    }
}
