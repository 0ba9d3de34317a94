/*
 * A full-screen popup that reads a cache directory path and an Overlay from the launching intent,
 * hides all six content views, then fills and shows the one matching the overlay content's link
 * type. The types are audio through a MediaPlayer, video in a VideoView with media controls, an
 * image decoded from the cache or loaded with Glide, a gallery in a RecyclerView, a YouTube
 * player, or a web page. Local content paths are built from dirCache, while web links use the
 * content URL as given. For YouTube the video id is stored in youtubeFilm before initialization
 * starts, and the success callback cues it later.
 */
package com.torvedex.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.torvedex.reader.overlay.GalleryContent;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.VideoContent;
import com.zalratec.R;

import java.io.File;
import java.io.IOException;

import cloud.jalvera.novavision.activity.GlideApp;

public class LinkPopupActivity extends YouTubeFailureRecoveryActivity {

	private ImageView imageView = null;
	private VideoView videoView = null; 
	private ListView listView = null;
	private WebView webView = null;
	/**
	 * Joined directly to content paths for audio and image, while the video path inserts
	 * File.separator between the two.
	 */
	private String dirCache = "";
	
	/**
	 * Written by setLayoutOverlay just before the player is initialized, and read later in
	 * onInitializationSuccess.
	 */
	private String youtubeFilm = "";
	 private YouTubePlayerView youtubePlayerView = null;
	 private RecyclerView recyclerView;
	/**
	 * Stays null unless an audio overlay was shown, which is why onDestroy checks it before
	 * releasing.
	 */
	private MediaPlayer mp = null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both extras, the dirCache string and the Overlay object, must be present in the
		// launching intent.
		Bundle extras = getIntent().getExtras();
		dirCache = extras.getString("dirCache");
		Overlay overlay=(Overlay) extras.get("overlay");
		
		 // The layout must be set before the findViewById calls below, or they find nothing.
		 setContentView(R.layout.link_layout);
		 
		 imageView = findViewById(R.id.imageViewUrl);
		 videoView=findViewById(R.id.videoViewUrl);
		 listView=findViewById(R.id.listViewUrl);
		 webView=findViewById(R.id.webViewUrl);
		 recyclerView=findViewById(R.id.galleryUrl);
		 youtubePlayerView=findViewById(R.id.youtube_view);
		 
		 // Runs only after every view field is assigned, because setLayoutOverlay touches all of
		 // them.
		 setLayoutOverlay(overlay);
	}
	

	public void setLayoutOverlay(Overlay  overlay) {
		 // Every view is hidden first, so only the branch for the content type makes one visible.
		 imageView.setVisibility(View.GONE);
		 videoView.setVisibility(View.GONE);
		 listView.setVisibility(View.GONE);
		 webView.setVisibility(View.GONE);
		 recyclerView.setVisibility(View.GONE);
		 youtubePlayerView.setVisibility(View.GONE);

		 // A link type with no case here leaves every view hidden.
		 switch (overlay.content.getTypeLink()) {
			case audio:
				try {
				    mp=new MediaPlayer();
				    if ( overlay.content.getLinkWeb()) {
						Uri uri = Uri.parse(overlay.content.contentUrl);
						mp.setDataSource(getApplicationContext(), uri);
				    } else {
				    mp.setDataSource(dirCache+overlay.content.contentUrl);
				    }
				    // prepare() blocks until the source is ready. On an IOException the trace is
				    // printed and nothing plays, and this branch shows no view either way.
				    mp.prepare();
				    mp.start();
				} catch (IOException e) {
				    e.printStackTrace();
				}
				break;

			case video:
				// A new VideoView is not playing, so on first display this always sets up the
				// controller and source.
				if (!videoView.isPlaying()) {
					MediaController mediaController = new MediaController(this);
					videoView.setMediaController(mediaController);
					VideoContent videoOverlay=(VideoContent) overlay.content;
					mediaController.setVisibility(View.VISIBLE);
				    if ( overlay.content.getLinkWeb()) {
						 Uri uri = Uri.parse(overlay.content.contentUrl);
						 videoView.setVideoURI(uri);
				    } else {
				      Uri uri = Uri.parse("file://"+dirCache+File.separator+videoOverlay.contentUrl);
				      videoView.setVideoURI(uri);
				    }
				    videoView.start();
				}
				videoView.setVisibility(View.VISIBLE);
			break;
			
			case image:
				if (!overlay.content.getLinkWeb()) {
				  // decodeFile returns null for a missing or unreadable file, which leaves the
				  // image view empty.
				  Bitmap bitmap = BitmapFactory.decodeFile(dirCache+overlay.content.contentUrl);
				  imageView.setImageBitmap(bitmap);
				} else
				  GlideApp.with(this).load(overlay.content.contentUrl).into(imageView);
				imageView.setVisibility(View.VISIBLE);
				break;

			case gallery: ImageOverlayAdapter adapter;
					GalleryContent gallery=(GalleryContent)overlay.content;
					// A fill mode passes fill to the adapter, and every other mode passes fit.
					if (gallery.mode==GalleryContent.Mode.fill) adapter = new ImageOverlayAdapter(new File(dirCache),gallery.images,GalleryContent.Mode.fill);
                    else adapter = new ImageOverlayAdapter(new File(dirCache),gallery.images,GalleryContent.Mode.fit);
					LinearLayoutManager layoutManager
                            = new LinearLayoutManager(getApplicationContext());
					// A horizontal direction gives a horizontal list, and any other value gives a
					// vertical one.
					if (gallery.direction==GalleryContent.Direction.horizontal) layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
					else layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

					recyclerView.setLayoutManager(layoutManager);
					recyclerView.setAdapter(adapter);

				recyclerView.setVisibility(View.VISIBLE);
				break;

			case youtube:
				youtubeFilm=overlay.content.contentUrl;
				youtubePlayerView.setVisibility(View.VISIBLE);
				// Initialization is asynchronous, and this activity is the listener whose
				// onInitializationSuccess cues youtubeFilm.
				youtubePlayerView.initialize(getString(R.string.youtube_key), this);
				break;

			case web:
				webView.loadUrl(overlay.content.contentUrl);
				webView.setVisibility(View.VISIBLE);
				break;
		 }   
	}

	// The audio player plays until the popup closes.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release frees the player's native resources once the popup is destroyed.
		if (mp != null)
			mp.release();
	}
			@Override
			protected YouTubePlayer.Provider getYouTubePlayerProvider() {
				// Returns the same player view that setLayoutOverlay initializes.
				return  (YouTubePlayerView) findViewById(R.id.youtube_view);
			}
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
						try {
							// When wasRestored is true the player keeps its restored state, so the
							// video is cued only on a fresh start. Any exception from the player
							// is ignored.
							player.setShowFullscreenButton(false);
							if (!wasRestored) {
								player.cueVideo(youtubeFilm);
							}
						} catch (Exception ex) {
						}
			}
}
