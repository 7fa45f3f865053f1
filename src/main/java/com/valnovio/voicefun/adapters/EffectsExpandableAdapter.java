/*
 * Feeds an ExpandableListView with effect categories as groups and each category's sub-items as
 * text children. A group header shows the category name in bold and an icon read from "<C_id>.png"
 * in the icons directory when that file exists. Otherwise the header starts downloads of the
 * normal and selected icon files, and shows the normal one once it arrives, provided the header
 * still belongs to that category. Child rows only set their text.
 */
package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectsExpandableAdapter  extends BaseExpandableListAdapter{
    Context context;
    ArrayList<EffectsItem> groups;
    AppPrefs userPrefs;

    /**
     * Copies the given categories into a new list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public EffectsExpandableAdapter(Context context, ArrayList<EffectsItem> groups) {

        this.context = context;
        this.groups = new ArrayList<>();
        this.groups.addAll(groups);
        this.userPrefs = AppPrefs.getInstance(context);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are each category's sub-items; getChildView casts them to String, so they must
        // be strings.
        return groups.get(groupPosition).getSubitems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getSubitems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getC_id();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are parsed from the category's call-id list at the child's index. That list
        // must be at least as long as the sub-items and hold decimal numbers. Otherwise this
        // throws IndexOutOfBoundsException or NumberFormatException.
        return Long.parseLong(groups.get(groupPosition).getCallIDs().get(childPosition));
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        EffectsItem categoryItem = (EffectsItem) getGroup(groupPosition);
        String title = categoryItem.getCategoryName();
        // A recycled header keeps its views; only its text, tag and icon are set again below.
        if(convertView == null){

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.expandable_list_item_header,null);

        }
        final String iconsDirPath = FileUtils.getIconsDirectory();

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.title);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(title);

        final ImageView voiceImage =(ImageView) convertView.findViewById(R.id.voiceImage);
        File iconFile = new File(iconsDirPath, categoryItem.getC_id() + ".png");
        // Marks which category's icon the header is for, so that a download ending after the
        // header was reused for another category leaves it alone.
        voiceImage.setTag(iconFile);
        if (iconFile.exists()){
            Uri uri = Uri.fromFile(iconFile);
            voiceImage.setImageURI(uri);
            voiceImage.setBackgroundResource(R.color.colorTransparent);
        } else {
            // The query is built by hand. For category 7 it yields "?REG_ID=<reg id>&CID=7&TYPE="
            // after the base URL, with NORMAL or SELECTED appended for each of the two downloads.
            String iconImageUrl = ApiUrls.getEffectCategoryIconURL() +
                    "?REG_ID=" + userPrefs.getRegId() +
                    "&CID=" + categoryItem.getC_id() +
                    "&TYPE=";
            File normalIconFile = new File(iconsDirPath, categoryItem.getC_id() + ".png");
            // The NORMAL icon is saved to the same path checked above, so later binds of this
            // category read it from disk instead of downloading.
            FileUtils.DownloadTask normalIconDownloadTask = new FileUtils.DownloadTask(this.context, false, iconImageUrl + "NORMAL", normalIconFile, new JsonFilter() {
                @Override
                public boolean matches(JSONObject json) {
                    try {
                        boolean success = json.getBoolean("status");
                        if (success && iconFile.equals(voiceImage.getTag())) {
                            Uri uri = Uri.fromFile(iconFile);
                            voiceImage.setImageURI(uri);
                            voiceImage.setBackgroundResource(R.color.colorTransparent);
                        }

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
            normalIconDownloadTask.execute();

            // The SELECTED icon is saved as "<C_id>_selected.png" with no listener, and nothing in
            // this adapter displays it.
            File selectedIconFile = new File(iconsDirPath, categoryItem.getC_id() + "_selected.png");
            FileUtils.DownloadTask selectedIconDownloadTask = new FileUtils.DownloadTask(this.context, false, iconImageUrl + "SELECTED", selectedIconFile);
            selectedIconDownloadTask.execute();
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        // The child's String is the only thing shown in the row; a recycled row has its text
        // replaced.
        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.expandable_list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(childText);


        ImageView playIcon = (ImageView) convertView.findViewById(R.id.imageViewPlayEffect);
        ImageView selectIcon = (ImageView) convertView.findViewById(R.id.imageViewSelectEffect);

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
