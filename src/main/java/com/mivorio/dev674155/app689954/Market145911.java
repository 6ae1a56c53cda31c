package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.widget.Toast;

public class Market145911
{
  public void runIntent(Context appContext)
  {
    String link = appContext.getApplicationContext().getResources().getString(R.string.Market145911_sublink);
    if (LinkUtils.isAmazonDevice())
    {
      String asin = LinkUtils.getAmazonAsin(link);

      // An empty ASIN means the link could not be converted, so a toast is shown instead of
      // opening anything.
      if (asin.length() > 0)
      {
        String appLink = "amzn://apps/" + asin;
        String webLink = "http://www.amazon.com/gp/mas/dl/" + asin;

        LinkUtils.openMarketLink(appContext, appLink, webLink);
      }
      else
      {
        Toast.makeText(appContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
    else if (LinkUtils.isAlternateStore())
    {
      String hwLink = LinkUtils.getAlternateStoreLink(appContext, link);
      // A null or empty alternate link ends the call silently, with no toast.
      if ((hwLink != null) && (!(hwLink.equals(""))))
      {
        LinkUtils.openMarketLink(appContext, hwLink, hwLink);
      }
    }
    else
    {
      String appLink = "market://" + link;
      String webLink = "";
      if ((link.startsWith("details?")) || (link.startsWith("developer?"))) {
        webLink = "http://play.google.com/store/apps/" + link;
      } else if (link.startsWith("dev?")) {
        webLink = "https://play.google.com/store/apps/" + link;
      } else {
        webLink = "http://play.google.com/store/" + link;
      }
      LinkUtils.openMarketLink(appContext, appLink, webLink);
    }
  }
}
