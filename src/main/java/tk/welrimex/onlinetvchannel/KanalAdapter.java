/*
 * List adapter that shows channels with a logo, a name and an optional description, and filters
 * them by name. kanallar is the list currently displayed, while _kanallar is the full list that
 * the filter always searches. _kategoriler is set from outside after construction. The filter
 * builds a new result list in the background and swaps it into kanallar before refreshing the
 * view.
 */
package tk.welrimex.onlinetvchannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class KanalAdapter extends BaseAdapter implements Filterable {

    static String TAG = "KanalAdapter";
    List<Kanal> kanallar = new ArrayList<>();
    /**
     * Never replaced after construction, so each filter pass starts from the full list.
     */
    List<Kanal> _kanallar = new ArrayList<>();
    /**
     * Category entries, each a Kanal with only kategoriNo, ad, logo and aciklama filled.
     * ListDownloader assigns it after building the adapter.
     */
    List<Kanal> _kategoriler = new ArrayList<>();
    Giris mGiris;
    LayoutInflater layoutInflater;
    Filter mKanalFilter;

    KanalAdapter(Giris pGiris, List<Kanal> pKanallar) {
        kanallar = pKanallar;
        // Both fields point at the same list at first. Only kanallar is later swapped by the
        // filter.
        _kanallar = pKanallar;
        mGiris = pGiris;
        layoutInflater = (LayoutInflater) mGiris.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return kanallar.size();
    }

    @Override
    public Object getItem(int position) {
        return kanallar.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the currently filtered list, so it changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so each row owns its own ImageView and a late logo
        // callback only touches that row.
        View view = layoutInflater.inflate(R.layout.kanal_item, null);
        Kanal kanal = kanallar.get(position);
        final ImageView imgLogo = view.findViewById(R.id.imgLogo);
        if (!kanal.logo.isEmpty()) {
            // Each call starts a download task. After the first download, the logo comes from
            // ImageDownloader's file cache instead of the network.
            ImageDownloader imageDownloader = new ImageDownloader(mGiris, kanal.logo, new ImageDownloader.OnImageDownloadedListener() {
                @Override
                protected void onDownloadComplete(Bitmap resim) {
                    if (resim != null) {
                        imgLogo.setImageBitmap(resim);
                    }
                }
            });
            imageDownloader.download();
        }
        TextView txtAd = view.findViewById(R.id.txtAd);
        txtAd.setText(kanal.ad);
        TextView txtAciklama = view.findViewById(R.id.txtAciklama);
        if (!kanal.aciklama.isEmpty()) {
            txtAciklama.setText(kanal.aciklama);
            txtAciklama.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared and the view hidden, so an empty description leaves no gap in
            // the row.
            txtAciklama.setText("");
            txtAciklama.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mKanalFilter == null) {
            mKanalFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    if (charSequence != null && charSequence.length() > 0) {
                        List<Kanal> kanalList = new ArrayList<>();
                        for (Kanal kanal : _kanallar) {
                            // Case-insensitive substring match on the name; for example, the query
                            // "trt" matches "TRT 1".
                            if (kanal.ad.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                                kanalList.add(kanal);
                            }
                        }
                        filterResults.count = kanalList.size();
                        filterResults.values = kanalList;
                    } else {
                        // A null or empty query restores the full list.
                        filterResults.count = _kanallar.size();
                        filterResults.values = _kanallar;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread. The displayed list is replaced as a whole, which is
                    // why getCount, getItem and getView all read kanallar.
                    kanallar = (List<Kanal>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mKanalFilter;
    }

}
