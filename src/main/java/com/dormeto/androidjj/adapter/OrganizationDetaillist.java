/*
 * Lists activity participants with name, sex icon, age and avatar. The first row of the first page
 * also shows a header with the total joiner count. Avatars load through AsyncImageLoaderLocal, and
 * the callback finds the target view by tag in the avatar list. A picKey of the text "null" gets a
 * local placeholder image instead of a network load. update swaps the list, list view, start
 * offset and count, and redraws.
 */
package com.dormeto.androidjj.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.model.Person;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.util.List;

/**参与者头像Adapter**/
public class OrganizationDetaillist extends BaseAdapter {
    private Context context;
    private List<Person> personlist;
    /**
     * Searched by tag in the image callback to find the row that should receive a loaded avatar.
     */
    private PullRefreshListView avatar;
    /**
     * Offset of the page being shown; the header row only appears when it is 0.
     */
    private int start = 0;
    /**
     * Total participant count, shown in the header and not derived from the list size.
     */
    private int joinerCnt;

    public OrganizationDetaillist(Context context, List<Person> personlist,
          PullRefreshListView avatar,int start,int joinerCnt) {
        this.context = context;
        this.personlist = personlist;
        this.avatar = avatar;
        this.start = start;
        this.joinerCnt = joinerCnt;
    }

    public void update(Context context, List<Person> personlist,
                       PullRefreshListView avatar, int start, int joinerCnt) {
        this.context = context;
        this.personlist = personlist;
        this.avatar = avatar;
        this.start = start;
        this.joinerCnt = joinerCnt;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return personlist.size();
    }

    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)

    {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.avatar_item0, null);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.circle = (TextView) convertView.findViewById(R.id.circle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only row 0 with start 0 shows the header, for example 参与者头像 （12） when joinerCnt is 12.
        if (start == 0 && position == 0) {
            holder.circle.setVisibility(View.VISIBLE);
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText("参与者头像  （" + joinerCnt + "）");
        } else {
            holder.circle.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);
        }
        holder.name.setText(personlist.get(position).getNickname());
        // Sex 1 sets the boy icon and 2 the girl icon to the left of the age text; setBounds is
        // needed for setCompoundDrawables to draw it.
        switch (personlist.get(position).getSex()) {
            case 1:
                Drawable drawable = context.getResources().getDrawable(
                        R.drawable.boy);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                holder.age.setCompoundDrawables(drawable, null, null, null);
                break;
            case 2:
                Drawable drawable2 = context.getResources().getDrawable(
                        R.drawable.girl);
                drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
                        drawable2.getMinimumHeight());
                holder.age.setCompoundDrawables(drawable2, null, null, null);
                break;
        }
        // Appending an empty string turns the age into text, so the CharSequence setText is used
        // rather than the resource-id overload.
        holder.age.setText(personlist.get(position).getAge()
                + "");
        Logger.getInstance().e(
                "poso",
                personlist.get(position).getPicKey() + "   ddddd  ");

        // Clears any avatar left from the row this recycled view showed before.
        holder.image.setImageDrawable(null);
        // The pic key must be non-null; the literal text "null" means no avatar and selects the
        // photo_1 placeholder.
        if (!(personlist.get(position).getPicKey().equals("null"))) {

            String url = "https://app.example/image/get/"
                    + personlist.get(position).getPicKey();
            // The tag is url + "detail" + position, which equals the callback's imageUrl +
            // position because the loader is given "detail" + position as its key.
            holder.image.setTag(url + "detail" + position);
            Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable(
                    url, "detail" + position, new AsyncImageLoaderLocal.ImageCallback() {
                        @Override
                        public void imageLoaded(
                                Drawable imageDrawable, String imageUrl, String position) {
                            ImageView imge = (ImageView) avatar
                                    .findViewWithTag(imageUrl
                                            + position);
                            // When no view carries the tag, because the row scrolled away or was
                            // reused, the loaded image is dropped.
                            if (imge != null && imageUrl != null) {
                                imge.setImageDrawable(imageDrawable);
                            }
                        }
                    });
            // A drawable returned right away goes to the background, while the callback sets the
            // image drawable instead.
            if (imgs != null) {
                holder.image.setBackground(imgs);
            } else {
                holder.image.setBackground(null);
            }
        } else {
            holder.image.setBackground(context.getResources().getDrawable(
                    R.drawable.photo_1));
        }

        return convertView;
    }

    class ViewHolder {
        private TextView name;
        private TextView age;
        private TextView count;
        private ImageView image;
        private TextView circle;
    }
}
