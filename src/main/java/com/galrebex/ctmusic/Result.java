/*
 * Reads the url, path and title extras once in onCreate, shows them, and loads the weibo rows from
 * WeiboDao. Tapping a row opens ShareWeibo with the same path and url, a message built from the
 * title, and a weibo code chosen by the row's id. The beans list is final so the click listener
 * can index it by position.
 */
package com.galrebex.ctmusic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrebex.dao.WeiboDao;
import com.galrebex.view.WeiboAdapter;
import com.galrebex.weibo.model.WeiboBean;

import java.util.List;

/**
 * 识别结果: 标题、拍摄的图片、结果网页,以及分享到腾讯/新浪微博的列表。
 */
public final class Result extends Activity {

    /** ShareWeibo 的 weibo 取值 */
    private static final int TENCENT = 10003;
    private static final int SINA = 10001;

    private String url;
    private String path;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.result);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        path = intent.getStringExtra("path");
        title = intent.getStringExtra("title");

        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView info = (TextView) findViewById(R.id.result_info);
        info.setText(title);

        ImageView image = (ImageView) findViewById(R.id.match_image);
        image.setImageURI(Uri.parse(path));

        WebView web = (WebView) findViewById(R.id.result_webview);
        // 页面内的链接仍在本页打开
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);

        ListView weiboList = (ListView) findViewById(R.id.weiboList);
        // fetchWeiboBeans returns Tencent first with id "1" and Sina second with id "2", so a
        // row's position maps directly to its bean.
        final List<WeiboBean> beans = new WeiboDao(this).fetchWeiboBeans();
        weiboList.setAdapter(new WeiboAdapter(this, beans));
        weiboList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent share = new Intent(Result.this, ShareWeibo.class);
                // A row with id "1" is Tencent and gets TENCENT (10003); any other id, here "2",
                // gets SINA (10001).
                share.putExtra("weibo", beans.get(position).getId().equals("1") ? TENCENT : SINA);
                // share_content is a format string whose one argument is the page title.
                share.putExtra("msg", getString(R.string.share_content, title));
                share.putExtra("path", path);
                share.putExtra("url", url);
                startActivity(share);
            }
        });
    }
}
