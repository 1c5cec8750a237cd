/*
 * Runs YouTube live publishing inside the base fragment's start and stop flow. requestChannel
 * opens the Google account chooser when no account is stored; otherwise it goes straight to
 * createChannel. createChannel runs CreateChannelTask on an io thread, which inserts a public
 * broadcast, inserts an RTMP stream and binds the two. onChannelResult then, on the main thread,
 * either launches the auth recovery intent, stores publishUrl and mBroadcastId and opens the
 * mobile AP connect step, or shows an error after 500 ms. stopPublish moves the stored broadcast
 * to complete in the background, and mAccountName and mBroadcastId survive recreation through the
 * saved state.
 */
package app.calriza;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamContentDetails;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.zenvevio.glass.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.common.AppProperties;
import app.common.WifiUtil;
import app.net.HostSettings;
import app.connect.MobileApConnectFragment;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.zenvevio.glass.app.prefs.AppPrefs;
import log.Logger;
import dialog.ConfirmDialogFragment;

/**
 * Live publishing to YouTube: picks a Google account, creates a broadcast plus an RTMP stream
 * bound to it, and hands the ingest URL to the base class as publishUrl.
 */
public final class YouTubeLiveFragment extends BaseCalriZaFragment
{
	private static final String TAG = "YouTubeLiveFragment";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so the two
	 * values must stay distinct.
	 */
	private static final int REQUEST_GOOGLE_ACCOUNT_SELECT = 1;
	private static final int REQUEST_YOUTUBE_AUTHORIZATION = 2;

	/**
	 * Built in onViewCreated with the YOUTUBE scope and handed to both background tasks, so the
	 * selected account name must be set on it before createChannel runs.
	 */
	private GoogleAccountCredential mCredential = null;
	/**
	 * An empty value makes requestChannel open the account chooser first.
	 */
	private String mAccountName = null;
	private ImageView mShareIcon;
	/**
	 * Set only by a successful CreateChannelTask; stopPublish uses it to end the broadcast,
	 * onShareClick uses it to build the link, and isLiving pairs it with publishUrl.
	 */
	private String mBroadcastId = null;

	@Override
	protected void onContentViewCreated( View root, Bundle savedInstanceState )
	{
		super.onContentViewCreated( root, savedInstanceState );
		// onViewCreated dereferences mShareIcon, so this lookup has to run before it.
		mShareIcon = root.findViewById( R.id.icon_share );
		mShareIcon.setOnClickListener( view -> onShareClick( view ) );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Account chooser result: a non-empty account name is set on the credential and creation
		// starts; a missing or empty name schedules the invalid-account toast.
		if( REQUEST_GOOGLE_ACCOUNT_SELECT == requestCode )
		{
			if( Activity.RESULT_OK == resultCode )
			{
				if( null != data && null != data.getExtras() )
				{
					mAccountName = data.getExtras().getString( AccountManager.KEY_ACCOUNT_NAME );
					if( TextUtils.isEmpty( mAccountName ) )
					{
						Logger.error( TAG, "empty account name" );
						showErrorDelayed( R.string.str_youtube_live_google_account_invalid );
					}
					else
					{
						mCredential.setSelectedAccountName( mAccountName );
						createChannel();
					}
				}
				else
				{
					Logger.error( TAG, "get selected account error" );
					showErrorDelayed( R.string.str_youtube_live_google_account_invalid );
				}
			}
			else
			{
				// A cancelled chooser only hides the preview and shows the loading layout again,
				// with no toast.
				Logger.warnFormat( TAG, "no account selected %d", resultCode );
				videoView.setVisibility( View.INVISIBLE );
				loadingLayout.setVisibility( View.VISIBLE );
			}
		}
		else if( REQUEST_YOUTUBE_AUTHORIZATION == requestCode )
		{
			// Result of the recovery intent from a UserRecoverableAuthIOException; creation is
			// retried only when access was granted and an account name is still known.
			Logger.infoFormat( TAG, "response authorization %d account empty %b", resultCode, TextUtils.isEmpty( mAccountName ) );
			if( resultCode == Activity.RESULT_OK && !TextUtils.isEmpty( mAccountName ) )
			{
				mCredential.setSelectedAccountName( mAccountName );
				createChannel();
			}
			else
			{
				showErrorDelayed( R.string.str_youtube_live_google_account_refuse_authorization );
			}
		}
	}

	@Override
	public void onFragmentFinish( int requestCode, int resultCode, Bundle args, Bundle resultData )
	{
		super.onFragmentFinish( requestCode, resultCode, args, resultData );
		// The failure dialog from showCreateChannelFailed closed; its positive button (RESULT_OK)
		// opens the help Uri, read back from args under EXTENDED_HELP_KEY, in a viewer activity.
		if( requestCode == R.id.request_code_youtube_create_channel_failed )
		{
			videoView.setVisibility( View.INVISIBLE );
			loadingLayout.setVisibility( View.VISIBLE );
			if( Activity.RESULT_OK == resultCode )
			{
				Uri uri = args.getParcelable( CreateChannelTask.EXTENDED_HELP_KEY );
				Intent intent = new Intent();
				intent.setAction( Intent.ACTION_VIEW );
				intent.setData( uri );
				startActivity( intent );
			}
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Only non-empty values are written; the broadcast id goes under the key mChannelId, which
		// onViewCreated reads back.
		super.onSaveInstanceState( outState );
		if( !TextUtils.isEmpty( mAccountName ) )
			outState.putString( "mAccountName", mAccountName );
		if( !TextUtils.isEmpty( mBroadcastId ) )
			outState.putString( "mChannelId", mBroadcastId );
	}

	@Override
	public void onViewCreated( View root, Bundle savedInstanceState )
	{
		super.onViewCreated( root, savedInstanceState );
		mShareIcon.setVisibility( View.VISIBLE );
		startButton.setOnClickListener( view -> startLive() );
		describeEdit.setHint( R.string.str_youtube_live_edit_describe_hint );
		if( null != savedInstanceState )
		{
			// Missing keys restore as empty strings, which the TextUtils.isEmpty checks treat the
			// same as null.
			mAccountName = savedInstanceState.getString( "mAccountName", "" );
			mBroadcastId = savedInstanceState.getString( "mChannelId", "" );
		}
		// A new credential is built on every view creation, so the restored account name has to be
		// applied to it again right after.
		mCredential = GoogleAccountCredential.usingOAuth2( AppProperties.getInstance().getContext(),
				Arrays.asList( YouTubeScopes.YOUTUBE ) );
		if( !TextUtils.isEmpty( mAccountName ) )
			mCredential.setSelectedAccountName( mAccountName );
	}

	@Override
	protected void stopPublish()
	{
		// The task captures the id and credential as they are now; its result reaches
		// onCloseFinished on the main thread.
		Observable.fromCallable( new CloseBroadcastTask( mBroadcastId, mCredential ) )
			.observeOn( AndroidSchedulers.mainThread() ).subscribeOn( Schedulers.io() )
			.subscribe( success -> onCloseFinished( success ) );
	}

	@Override
	protected void requestChannel()
	{
		// With no account the chooser runs first and onActivityResult continues into
		// createChannel; otherwise creation starts at once.
		if( TextUtils.isEmpty( mAccountName ) )
			startActivityForResult( mCredential.newChooseAccountIntent(), REQUEST_GOOGLE_ACCOUNT_SELECT );
		else
			createChannel();
	}

	@Override
	protected boolean isFirstLive()
	{
		// The flag is cleared as it is read, so only the first call ever returns true and every
		// later call returns false.
		boolean first = AppPrefs.getBoolean( "app_first_youtube_live", true );
		if( first )
			AppPrefs.putBoolean( "app_first_youtube_live", false );
		return first;
	}

	@Override
	protected boolean isLiving()
	{
		// Reports live only after a successful creation has set both the ingest URL and the
		// broadcast id.
		return !TextUtils.isEmpty( publishUrl ) && !TextUtils.isEmpty( mBroadcastId );
	}

	/**
	 * Runs the YouTube calls off the main thread and returns itself. On return the fields hold an
	 * ingest URL and broadcast id, a recovery intent, or a reason with a help Uri. Fields still at
	 * their constructor defaults mean a plain failure.
	 */
	private static class CreateChannelTask implements Callable<CreateChannelTask>
	{
		private Intent mRecoveryIntent;
		private String mErrorReason;
		private Uri mHelpUri;
		private String mIngestUrl;
		private String mBroadcastId;
		private GoogleAccountCredential mCredential;
		private String mTitle;
		/**
		 * Bundle key that carries the help Uri to the failure dialog and back to onFragmentFinish.
		 */
		private static String EXTENDED_HELP_KEY = "KEY_EXTENDED_HELP";
		/**
		 * Only an extendedHelp value equal to this URL is turned into a help link.
		 */
		private static String FEATURES_URL = "https://www.youtube.com/features";

		private LiveBroadcast bindStream( YouTube youtube, LiveBroadcast broadcast, LiveStream stream ) throws IOException
		{
			// Attaches the stream to the broadcast so that video sent to the stream's ingest
			// address plays in this broadcast; call keeps the returned broadcast.
			YouTube.LiveBroadcasts.Bind bind = youtube.liveBroadcasts().bind( broadcast.getId(), "id,contentDetails" );
			bind.setStreamId( stream.getId() );
			return bind.execute();
		}

		private LiveBroadcast insertBroadcast( YouTube youtube ) throws IOException
		{
			LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
			broadcastSnippet.setTitle( mTitle );
			long now = System.currentTimeMillis();
			broadcastSnippet.setPublishedAt( new DateTime( now ) );
			broadcastSnippet.setScheduledStartTime( new DateTime( now ) );
			// The scheduled end is twelve hours ahead: 12 * 60 * 60 * 1000 = 43,200,000 ms, which
			// fits in an int before it is added to the long now.
			broadcastSnippet.setScheduledEndTime( new DateTime( now + 12 * 60 * 60 * 1000 ) );
			LiveBroadcastStatus status = new LiveBroadcastStatus();
			// Public with auto start enabled, so the broadcast goes live as soon as data reaches
			// the bound stream.
			status.setPrivacyStatus( "public" );
			LiveBroadcastContentDetails detail = new LiveBroadcastContentDetails();
			detail.setEnableAutoStart( true );

			LiveBroadcast broadcast = new LiveBroadcast();
			broadcast.setKind( "youtube#liveBroadcast" );
			broadcast.setSnippet( broadcastSnippet );
			broadcast.setStatus( status );
			broadcast.setContentDetails( detail );

			// The part string names the parts sent and returned, so it must list every part set on
			// the broadcast above.
			YouTube.LiveBroadcasts.Insert broadcastInsert = youtube.liveBroadcasts().insert(
					"snippet,status,contentDetails", broadcast );
			LiveBroadcast returnedBroadcast = broadcastInsert.execute();
			return returnedBroadcast;
		}

		private LiveStream insertStream( YouTube youtube ) throws IOException
		{
			LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
			long now = System.currentTimeMillis();
			// The stream title is the current time in DateTime's RFC 3339 form, and the
			// description reuses the broadcast title.
			streamSnippet.setTitle( new DateTime( now ).toString() );
			streamSnippet.setDescription( mTitle );
			CdnSettings cdnSettings = new CdnSettings();
			// RTMP ingestion at 720p and 30fps; call builds publishUrl from the ingestion info
			// returned for this stream.
			cdnSettings.setFrameRate( "30fps" );
			cdnSettings.setResolution( "720p" );
			cdnSettings.setIngestionType( "rtmp" );
			LiveStreamContentDetails detail = new LiveStreamContentDetails();
			// A non-reusable stream serves this one broadcast only.
			detail.setIsReusable( false );

			LiveStream stream = new LiveStream();
			stream.setKind( "youtube#liveStream" );
			stream.setSnippet( streamSnippet );
			stream.setCdn( cdnSettings );
			stream.setContentDetails( detail );

			YouTube.LiveStreams.Insert streamInsert = youtube.liveStreams().insert( "snippet,cdn,contentDetails", stream );
			LiveStream returnedStream = streamInsert.execute();
			return returnedStream;
		}

		/**
		 * Walks the entries until one yields a reason. An entry whose extendedHelp equals
		 * FEATURES_URL and parses as a URL sets mHelpUri and mErrorReason. While no reason is set,
		 * both fields are kept null and the loop goes on. An entry without extendedHelp throws on
		 * toString and is caught below.
		 */
		private void handleErrors( List<GoogleJsonError.ErrorInfo> errorInfos )
		{
			for( GoogleJsonError.ErrorInfo errorInfo : errorInfos )
			{
				try
				{
					String extendedHelp = errorInfo.get( "extendedHelp" ).toString();
					if( TextUtils.equals( FEATURES_URL, extendedHelp ) &&
						( Patterns.WEB_URL.matcher( extendedHelp ).matches() || URLUtil.isValidUrl( extendedHelp ) ) )
					{
						mHelpUri = Uri.parse( extendedHelp );
						mErrorReason = errorInfo.getReason();
					}
					if( TextUtils.isEmpty( mErrorReason ) )
					{
						mErrorReason = null;
						mHelpUri = null;
					}
					else
					{
						// split the camel-case reason into space separated words
						String[] reasonArray = mErrorReason.split( "(?=[A-Z])" );
						// The builder starts with this single space. For a reason such as
						// liveStreamingNotEnabled, the split gives live, Streaming, Not and
						// Enabled, so the result is " live Streaming Not Enabled " with a space at
						// each end.
						mErrorReason = " ";
						StringBuilder builder = new StringBuilder( mErrorReason );
						for( String reason : reasonArray )
							builder.append( reason ).append( " " );
						mErrorReason = builder.toString();
						// Stops at the first formatted reason so later entries cannot replace it.
						break;
					}
				}
				catch( Throwable e )
				{
					// A failure on any entry keeps both fields null and moves on to the next
					// entry.
					mErrorReason = null;
					mHelpUri = null;
				}
			}
		}

		@Override
		public CreateChannelTask call()
		{
			// Each task builds its own transport and client, and the root URL goes through
			// HostSettings.resolve rather than the default being used directly.
			GsonFactory jsonFactory = new GsonFactory();
			NetHttpTransport transport = createTransport();
			YouTube youtube = new YouTube.Builder( transport, jsonFactory, mCredential ).setApplicationName(
					"LiveCam" ).setRootUrl( HostSettings.resolve( YouTube.DEFAULT_ROOT_URL ) ).build();
			try
			{
				// Broadcast and stream must both exist before bind, and the ingest info is read
				// from the inserted stream, not from the bind result.
				LiveBroadcast broadcast = insertBroadcast( youtube );
				LiveStream stream = insertStream( youtube );
				broadcast = bindStream( youtube, broadcast, stream );
				IngestionInfo ingestionInfo = stream.getCdn().getIngestionInfo();
				// Address and stream name are joined with a slash, so address A and name N give
				// A/N.
				mIngestUrl = ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();
				// Assigned last, so a non-empty id means every call succeeded. A missing CDN or
				// ingestion info throws and is caught below, leaving both fields empty.
				mBroadcastId = broadcast.getId();
			}
			catch( UserRecoverableAuthIOException e )
			{
				Logger.warn( TAG, "channel creator auth error " + e.toString() );
				// The intent lets the user grant access; onChannelResult starts it, and
				// onActivityResult retries creation.
				mRecoveryIntent = e.getIntent();
			}
			catch( GoogleJsonResponseException e )
			{
				Logger.error( TAG, "channel creator json exception error " + e.toString() );
				// An error body that is not a JSON error has no details.
				if( null != e.getDetails() && null != e.getDetails().getErrors() )
					handleErrors( e.getDetails().getErrors() );
			}
			catch( Exception e )
			{
				// Other failures leave the result fields empty, which onChannelResult reports with
				// the generic failure toast.
				Logger.error( TAG, "channel creator io exception error " + e.toString() );
			}
			// Returned in every case; the caller tells the outcomes apart by the fields.
			return this;
		}

		/**
		 * Fields start empty or null so that a task failing without details reads as a generic
		 * failure.
		 */
		private CreateChannelTask( String title, GoogleAccountCredential credential )
		{
			mTitle = title;
			mCredential = credential;
			mIngestUrl = "";
			mBroadcastId = "";
			mRecoveryIntent = null;
			mErrorReason = null;
			mHelpUri = null;
		}
	}

	/**
	 * Ends one broadcast by moving it to the complete state, off the main thread.
	 */
	private static class CloseBroadcastTask implements Callable<Boolean>
	{
		private GoogleAccountCredential mCredential;
		private String mBroadcastId;

		@Override
		public Boolean call()
		{
			GsonFactory jsonFactory = new GsonFactory();
			NetHttpTransport transport = createTransport();
			YouTube youtube = new YouTube.Builder( transport, jsonFactory, mCredential ).setApplicationName(
					"LiveCam" ).setRootUrl( HostSettings.resolve( YouTube.DEFAULT_ROOT_URL ) ).build();
			try
			{
				// Ends the broadcast whose id was stored in mBroadcastId. Failures are only logged,
				// and the task always returns true.
				youtube.liveBroadcasts().transition( "complete", mBroadcastId, "status" ).execute();
			}
			catch( IOException e )
			{
				Logger.info( TAG, "close broad cast error " + e.toString() );
			}
			return true;
		}

		private CloseBroadcastTask( String id, GoogleAccountCredential credential )
		{
			mBroadcastId = id;
			mCredential = credential;
		}
	}

	private static void onCloseFinished( Boolean success )
	{}

	/**
	 * Builds an HTTP transport whose TLS sockets use the platform default trust manager from
	 * defaultTrustManager.
	 */
	private static NetHttpTransport createTransport()
	{
		SSLSocketFactory socketFactory = createSocketFactory( defaultTrustManager() );
		NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
		builder.setSslSocketFactory( socketFactory );
		return builder.build();
	}

	private void createChannel()
	{
		// The description text becomes the broadcast title and stream description; an empty field
		// falls back to the hint string.
		String description = describeEdit.getText().toString();
		if( TextUtils.isEmpty( description ) )
			description = getString( R.string.str_youtube_live_edit_describe_hint );

		// The task runs on an io thread, and onChannelResult receives it on the main thread.
		Observable.fromCallable( new CreateChannelTask( description, mCredential ) )
			.observeOn( AndroidSchedulers.mainThread() ).subscribeOn( Schedulers.io() )
			.subscribe( task -> onChannelResult( task ) );
	}

	private void startMobileConnect()
	{
		// Hides the preview while the mobile AP connect fragment opens without a transition
		// animation, then keeps the screen on and resumes the video view.
		videoView.setVisibility( View.INVISIBLE );
		Bundle params = new Bundle();
		params.putBoolean( "fragment_disable_transit_anim", true );
		startFragmentForResult( R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, params );
		videoView.setKeepScreenOn( true );
		videoView.onResume();
	}

	private void onChannelResult( CreateChannelTask task )
	{
		// Checked in order: auth recovery first, then success, which needs both the ingest URL and
		// the broadcast id, and failure otherwise.
		if( null != task.mRecoveryIntent )
			startActivityForResult( task.mRecoveryIntent, REQUEST_YOUTUBE_AUTHORIZATION );
		else if( !TextUtils.isEmpty( task.mIngestUrl ) && !TextUtils.isEmpty( task.mBroadcastId ) )
		{
			publishUrl = task.mIngestUrl;
			mBroadcastId = task.mBroadcastId;
			// publishUrl and mBroadcastId are set before the delayed connect step, so isLiving
			// already returns true during the 500 ms wait.
			handler.postDelayed( () -> startMobileConnect(), 500 );
		}
		else
		{
			Logger.error( TAG, "create youtube channel error" );
			// The detailed dialog needs both a reason and a help Uri from handleErrors; anything
			// less gets the generic toast.
			if( !TextUtils.isEmpty( task.mErrorReason ) && task.mHelpUri != null )
				showCreateFailedDelayed( task.mErrorReason, task.mHelpUri );
			else
				showErrorDelayed( R.string.str_youtube_live_create_live_failed );
		}
	}

	private void showCreateChannelFailed( String reason, Uri uri )
	{
		// The positive button ends in onFragmentFinish with this request code, which opens the Uri
		// stored in the params.
		ConfirmDialogFragment confirm = new ConfirmDialogFragment();
		confirm.setTitle( getString( R.string.str_youtube_live_create_channel_failed ) );
		confirm.setMessage( reason );
		confirm.setPositiveButton( getString( R.string.str_youtube_live_error_extended_help ), R.style.first_choice_no_shadow );
		confirm.getParams().putParcelable( CreateChannelTask.EXTENDED_HELP_KEY, uri );
		startFragmentForResult( R.id.request_code_youtube_create_channel_failed, confirm );
	}

	private void showErrorToast( int resId )
	{
		videoView.setVisibility( View.INVISIBLE );
		loadingLayout.setVisibility( View.VISIBLE );
		Context context = AppProperties.getInstance().getContext();
		// With no network available, the toast reports that instead of showing resId.
		Toast.makeText( context, ( !WifiUtil.isNetworkAvailable( context ) ) ? R.string.str_youtube_live_net_unavailable
				: resId, Toast.LENGTH_LONG ).show();
	}

	private void onShareClick( View v )
	{
		if( TextUtils.isEmpty( mBroadcastId ) )
			return;
		// The link is the short watch URL for the broadcast id; nothing is shared before a
		// broadcast exists.
		String url = "https://youtu.be/" + mBroadcastId;
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		String describe = describeEdit.getText().toString();
		if( TextUtils.isEmpty( describe ) )
			describe = getString( R.string.str_youtube_live_edit_describe_hint );
		String shareText = describe + " " + url;
		intent.putExtra( Intent.EXTRA_TEXT, shareText );
		startActivity( Intent.createChooser( intent, getString( R.string.str_youtube_live_share ) ) );
	}

	private void showCreateFailedDelayed( String reason, Uri uri )
	{
		// Nothing is posted when the fragment is not attached; otherwise the dialog opens through
		// handler after 500 ms.
		if( !isAdded() )
			return;
		handler.postDelayed( () -> showCreateChannelFailed( reason, uri ), 500 );
	}

	private void showErrorDelayed( int resId )
	{
		// Same guard and 500 ms delay as showCreateFailedDelayed; attachment is checked when
		// posting, before the delay.
		if( !isAdded() )
			return;
		handler.postDelayed( () -> showErrorToast( resId ), 500 );
	}

	private static SSLSocketFactory createSocketFactory( X509TrustManager trustManager )
	{
		try
		{
			// A TLS context with the given trust manager and no key managers; a
			// GeneralSecurityException is turned into an AssertionError.
			SSLContext context = SSLContext.getInstance( "TLS" );
			context.init( null, new TrustManager[] { trustManager }, null );
			SSLSocketFactory socketFactory = context.getSocketFactory();
			return socketFactory;
		}
		catch( GeneralSecurityException e )
		{
			throw new AssertionError();
		}
	}

	private static X509TrustManager defaultTrustManager()
	{
		try
		{
			// Initialising with a null KeyStore makes the factory use the system's default trusted
			// certificates.
			TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			factory.init( (KeyStore)null );
			TrustManager[] trustManagers = factory.getTrustManagers();
			// Exactly one X509TrustManager is required; any other result throws
			// IllegalStateException listing what was found.
			if( trustManagers.length != 1 || !( trustManagers[0] instanceof X509TrustManager ) )
			{
				throw new IllegalStateException( "Unexpected default trust managers:" + Arrays.toString( trustManagers ) );
			}
			return (X509TrustManager)trustManagers[0];
		}
		catch( GeneralSecurityException e )
		{
			throw new AssertionError();
		}
	}
}
