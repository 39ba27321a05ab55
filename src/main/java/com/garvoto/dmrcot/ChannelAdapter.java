/*
 * Shows a list of Channel rows, each with the channel's name and frequency text, and highlights
 * the row whose name equals the current channel name. Taps on the info area and on the edit, QR
 * and delete buttons go through private helpers to one ChannelActionListener. If no listener is
 * set, the taps are dropped. The adapter works on the caller's list, not a copy, and
 * setCurrentChannelName and updateData both call notifyDataSetChanged so the list view rebinds
 * every visible row.
 */
package com.garvoto.dmrcot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    /**
     * Positions index straight into this list, so changes made to it elsewhere only show after
     * notifyDataSetChanged runs.
     */
    private List<Channel> channels;
    private LayoutInflater inflater;
    /**
     * Compared with equals against each channel's name; null means no row is highlighted.
     */
    private String currentChannelName;
    /**
     * Holds a single listener; a later setActionListener replaces the earlier one, and null turns
     * all row actions off.
     */
    private ChannelActionListener listener;

    /**
     * Each callback receives the Channel that was bound to the row the last time getView ran for
     * it.
     */
    public interface ChannelActionListener {
        void onLoadChannel(Channel channel);
        void onEditChannel(Channel channel);
        void onDeleteChannel(Channel channel);
        void onShowQrCode(Channel channel);
    }
    
    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.inflater = LayoutInflater.from(context);
        this.currentChannelName = null;
    }
    
    public ChannelAdapter(Context context, List<Channel> channels, String currentChannelName) {
        this.context = context;
        this.channels = channels;
        this.inflater = LayoutInflater.from(context);
        this.currentChannelName = currentChannelName;
    }
    
    public void setActionListener(ChannelActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * The full rebind is what removes the highlight from the old row as well as adding it to the
     * new one.
     */
    public void setCurrentChannelName(String channelName) {
        this.currentChannelName = channelName;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return channels.size();
    }
    
    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once updateData reorders or
        // replaces rows.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every property set below (text, listeners,
        // background) must be set on each bind or the previous channel's values would remain.
        View view = convertView;
        
        if (view == null) {
            view = inflater.inflate(R.layout.channel_list_item, parent, false);
        }
        
        Channel channel = channels.get(position);
        
        // Get views
        TextView nameText = view.findViewById(R.id.channel_name_text);
        TextView freqText = view.findViewById(R.id.channel_freq_text);
        View channelInfoSection = view.findViewById(R.id.channel_info_section);
        ImageButton editButton = view.findViewById(R.id.edit_channel_button);
        ImageButton qrButton = view.findViewById(R.id.qr_channel_button);
        ImageButton deleteButton = view.findViewById(R.id.delete_channel_button);
        
        // Set text
        nameText.setText(channel.getName());
        freqText.setText(channel.getFrequencyDisplay());
        
        // Set click listeners
        channelInfoSection.setOnClickListener(v -> loadChannel(channel, v));
        editButton.setOnClickListener(v -> editChannel(channel, v));
        qrButton.setOnClickListener(v -> showQrCode(channel, v));
        deleteButton.setOnClickListener(v -> deleteChannel(channel, v));
        
        // Highlight current channel
        if (currentChannelName != null && currentChannelName.equals(channel.getName())) {
            view.setBackgroundResource(R.drawable.channel_current_highlight);
        } else {
            // Resource 0 clears the background, which removes a highlight that a recycled row may
            // still carry.
            view.setBackgroundResource(0);
        }
        
        return view;
    }
    
    /**
     * The other three helpers follow the same pattern: forward to the listener only when one is
     * set.
     */
    private void loadChannel(Channel channel, View view) {
        if (listener != null) {
            listener.onLoadChannel(channel);
        }
    }
    
    private void editChannel(Channel channel, View view) {
        if (listener != null) {
            listener.onEditChannel(channel);
        }
    }
    
    private void showQrCode(Channel channel, View view) {
        if (listener != null) {
            listener.onShowQrCode(channel);
        }
    }
    
    private void deleteChannel(Channel channel, View view) {
        if (listener != null) {
            listener.onDeleteChannel(channel);
        }
    }
    
    public void updateData(List<Channel> newChannels) {
        // Mutates the list given to the constructor in place, so the caller's list changes too.
        // The new rows are copied first, so that same list may be passed.
        List<Channel> rows = new ArrayList<>(newChannels);
        channels.clear();
        channels.addAll(rows);
        notifyDataSetChanged();
    }
}
