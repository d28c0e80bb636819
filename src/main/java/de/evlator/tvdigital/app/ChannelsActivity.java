/*
 * Shows the channel-group screen. Each refresh fills a container with one tappable view per
 * channel group from the session's adapter, marks the group named by the intent's "channelgroup"
 * extra as selected, moves the channel list to the current group and records a page view. Tapping
 * a group view hands its tagged group to the group handler. Picking a channel opens the klack view
 * for that channel.
 */
package de.evlator.tvdigital.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdigital.model.session.MaskedChannelGroupAdapter;
import de.evlator.tvdigital.model.session.Session;
import de.evlator.ui.AdapterView;
import de.evlator.ui.TextView;

@SuppressLint("WrongViewCast")
public class ChannelsActivity extends AbstractPhoneKlackActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setNavigationItemSelected(KlackViewEnum.sender, true, true);

    setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_channels, -1, -1, -1, R.layout.mainframe_channels);

    adjustNavTop();
  }

  private void adjustNavTop() {

  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.sender;
  }

  @Override
  public void onRefresh() {
    super.onRefresh();

    final Intent intent = getIntent();
    final Session session = getSession();

    final ChannelGroup channelGroup = getCurrentChannelGroup();
    final MaskedChannelGroupAdapter cga = session.getCurrentAllChannelGroupAdapter();

    final ViewGroup channelContainer = (ViewGroup) findViewById(R.id.channel_group_container);

    // populate
    if (channelContainer != null && cga != null && channelContainer.getChildCount() != cga.getCount()) {
      channelContainer.removeAllViewsInLayout();
      final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      for (int i = 0, j = cga.getCount(); i < j; i++) {
        final ChannelGroup cg = cga.getItem(i);
        final View channelView = View.inflate(this, R.layout.dropdownitem_channelgroup, null);
        // The tag carries the group to onChannelGroupSelected(View) and to the selection pass
        // below, and both skip views without a ChannelGroup tag.
        channelView.setTag(cg);
        final TextView tvLabel = (TextView) channelView.findViewById(R.id.item_text);
        tvLabel.setText(cg.getNameClean().toUpperCase());
        channelContainer.addView(channelView, lp);
      }
    }

    // selected
    if (channelContainer != null && channelContainer.getChildCount() > 0) {
      // A missing extra reads as 0. With extra 3, only the view tagged with group id 3 is selected
      // and every other tagged view is deselected.
      final short cgId = intent.getShortExtra("channelgroup", (short) 0);
      for (int i = 0, j = channelContainer.getChildCount(); i < j; i++) {
        final View view = channelContainer.getChildAt(i);
        if (view != null && (view.getTag() instanceof ChannelGroup)) {
          view.setSelected(((ChannelGroup) view.getTag()).getId() == cgId);
        }
      }
    }

    final AdapterView<Adapter> view = (AdapterView<Adapter>)findViewById(R.id.klack_channels);
    if (view != null) {
      view.setSelection(session.getCurrentAllChannelGroupAdapter().getItemPosition(channelGroup));
    }

    if (channelGroup != null) {
      // With group id 12 the page name is "Sender/12"; without a current group it is plain
      // "Sender".
      trackPageView("Sender/" + channelGroup.getId(), null);
    } else {
      trackPageView("Sender", null);
    }
  }

  public void onChannelGroupSelected(View v) {
    if (v != null && v.getTag() instanceof ChannelGroup) {
      onChannelGroupSelected((ChannelGroup) v.getTag());
    }
  }

  @Override
  public void onChannelSelected(final Channel channel) {
    // The target activity is looked up for the klack view through ActivityDistributor, and the
    // "genre" extra is dropped so only the channel id travels along.
    final Intent intent = createIntent(this, ActivityDistributor.getDACByView(this, KlackViewEnum.klack));
    intent.removeExtra("genre");
    intent.putExtra("channel", channel.getId());
    startActivity(intent);
    onHideChannelGroups(null);
  }

}
