/*
 * Runs a live camera view screen that talks to a networked camera through a shared Requester and
 * shows its MJPEG stream with record and shutter controls. On each resume it runs a strict chain
 * of requests that resets the encoder and stream settings, then fetches the camera's config over
 * HTTP, parses it with Gson and sets the mode, action state and controller from it. After that it
 * polls the camera on a Timer until onStop. Requester callbacks, timer ticks and UI events all
 * funnel into setActionState, which stores the state and updates the buttons either directly or
 * through UIHandler, depending on the calling thread.
 */
package com.peltenex;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.peltenex.net.Request;
import com.peltenex.net.Requester;
import com.peltenex.net.UIHandler;
import com.peltenex.net.json.RemoteSettings;
import com.peltenex.util.Logger;
import com.peltenex.widget.DFProgress;
import com.peltenex.widget.MJPEGViewer;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AVViewerクラス
 * 
 */
public class AVViewer extends AV {

	/**
	 * アクション状態
	 * 
	 */
	public static enum ActionState {
		/**
		 * The order of these constants matters: setActionState passes the ordinal to the action
		 * button background as its drawable level, so VIDEO_ENABLE is level 0 and PHOTO_DISABLE is
		 * level 5, and reordering them changes which image the button shows.
		 */
		VIDEO_ENABLE, VIDEO_REC, VIDEO_DISABLE, PHOTO_ENABLE, PHOTO_REC, PHOTO_DISABLE
	}

	/**
	 * These three codes serve both as notification params in notificationListener and as response
	 * codes in handleErrors, and both places treat them the same way, by moving to the DISABLE
	 * state of the current mode.
	 */
	private static final int NOTIFY_SD_FULL = -19;
	private static final int NOTIFY_SD_CANNOT_USE = -18;
	private static final int NOTIFY_SD_CANNOT_REC = -17;

	/**
	 * Milliseconds between keep-alive checks sent by NetworkNotifyTask.
	 */
	private static final long INTERVAL_NETWORK_NOTIFY = 5000L;

	private DFProgress progress;
	private ImageView mjpegNotifyer;
	private MJPEGViewer mjpegViewer;
	private View controllerLayer;
	private ImageView controlbar;
	private ImageView recodingIndication;
	private ViewSwitcher controllerSwitcher;
	private ImageButton btnBack;
	private ImageButton btnAction;
	private ImageButton btnChange;
	private RadioGroup modes;

	/**
	 * Null until a config reply has been parsed in startSession or makeConfig; each session
	 * replaces it with a new object.
	 */
	private RemoteSettings remoteSettings;
	/**
	 * Written on whatever thread calls setActionState, and read by doAction, onBackPressed and the
	 * notification listener.
	 */
	private ActionState actionState;
	private Timer networkNotifier;
	/**
	 * Guarded by this together with networkNotifier, so a config reply that arrives after onStop
	 * cannot start a timer that nothing will cancel.
	 */
	private boolean stopped;
	private Requester requester;

	private Requester.NotificationListener notificationListener = new Requester.NotificationListener() {

		@Override
		public void notify(int msg_id, int param) {
			// The outer switch picks the kind of notification, and for NOTI_NORMAL the param
			// carries the actual event.
			switch (msg_id) {
			case Request.NOTI_NORMAL:
				switch (param) {
				case Request.ERR_SET_POWER_OFF:// 電源が切れた
					// The toast is posted through UIHandler because this callback may not run on
					// the main thread, while finish is called straight away.
					UIHandler.post(new UIHandler.Message() {
						public void execute() {
							Toast.makeText(getApplicationContext(), "Camera power off", Toast.LENGTH_LONG).show();
						}
					});
					finish();
					break;
				case Request.ERR_LOW_BATTERY:// 低電力状態（残電池量が少ない状態）
					UIHandler.post(new UIHandler.Message() {
						public void execute() {
							Toast.makeText(getApplicationContext(), "Camera low battery", Toast.LENGTH_LONG).show();
						}
					});
					finish();
					break;
				case Request.ERR_INSERT_MEMORY:
					// When a memory card is reported, the action is enabled again in the current
					// mode, reversing any earlier DISABLE state.
					setActionState(remoteSettings.getCurrent_mode() == Request.MODE_VIDEO ? ActionState.VIDEO_ENABLE
							: ActionState.PHOTO_ENABLE);
					break;
				case Request.ERR_RECORD_STOP:
					// Only an active video recording is affected; a stop notification in any other
					// state leaves the state as it is.
					switch (actionState) {
					case VIDEO_REC:
						setActionState(ActionState.VIDEO_ENABLE);
						break;
					default:
						break;
					}
					break;
				case NOTIFY_SD_FULL:
				case NOTIFY_SD_CANNOT_USE:
				case NOTIFY_SD_CANNOT_REC:
					setActionState(remoteSettings.getCurrent_mode() == Request.MODE_VIDEO ? ActionState.VIDEO_DISABLE
							: ActionState.PHOTO_DISABLE);
					break;
				default:
					// Any other NOTI_NORMAL param ends a pending photo only when self-timer or
					// burst is on. For those options doAction's shutter reply leaves the state at
					// PHOTO_REC (self-timer) or does not change it.
					if (actionState == ActionState.PHOTO_REC
							&& (remoteSettings.isOptSelfTimer() || remoteSettings.isOptBurst())) {
						setActionState(ActionState.PHOTO_ENABLE);
					}
					break;
				}
				break;
			case Request.NOTI_STORAGE_RUNOUT:
			case Request.NOTI_STORAGE_IO_ERROR:
			case Request.NOTI_REACH_FILE_LIMIT:
			case Request.NOTI_ERROR_CARD_REMOVED:
				setActionState(remoteSettings.getCurrent_mode() == Request.MODE_VIDEO ? ActionState.VIDEO_DISABLE
						: ActionState.PHOTO_DISABLE);
				break;
			default:
				break;
			}
		}
	};
	
	private Requester.ConnectStatusListener connectStatusListener = new Requester.ConnectStatusListener() {
		
		@Override
		public void onDisconnected(Throwable t) {
			UIHandler.post(new UIHandler.Message() {
				public void execute() {
					Toast.makeText(getApplicationContext(), "Camera disconnected", Toast.LENGTH_LONG).show();
				}
			});
			finish();
		}
		
		@Override
		public void onConnected() {
		}
	};
	
	private RadioGroup.OnCheckedChangeListener modeCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// RadioGroup child indexes are treated as mode values, video at 0 and photo at 1. If
			// the button for the current mode is still checked, the change came from code rather
			// than from the user. The setChecked in the config callbacks is one such case: setMode
			// has already stored the mode, so no request is sent.
			boolean isChange = ((RadioButton) group.getChildAt(remoteSettings.getCurrent_mode())).isChecked();
			if (!isChange) {
				switch (checkedId) {
				//VIDEO（mode=0）
				case R.id.video:
					requester.req(Request.JSON_CHANGE_MODE_VIDEO, new Request.ResponseListener() {
						@Override
						public void onSuccess(JSONObject response) {
							// changeMode starts its own request chain and returns at once, so the
							// showController posted below runs while the encoder is still being
							// reset.
							changeMode(Request.MODE_VIDEO);
							UIHandler.post(new UIHandler.Message() {
								public void execute() {
									showController();
								}
							});
						}
						@Override
						public void onFailure(int responseCode) {
						}
					});
					break;
				//PHOTO(mode=1)
				case R.id.photo:
					requester.req(Request.JSON_CHANGE_MODE_PHOTO, new Request.ResponseListener() {
						@Override
						public void onSuccess(JSONObject response) {
							changeMode(Request.MODE_PHOTO);
							UIHandler.post(new UIHandler.Message() {
								public void execute() {
									showController();
								}
							});
						}
						@Override
						public void onFailure(int responseCode) {
						}
					});
					break;
				}
			}
		}
	};
	
	/*
	 * (非 Javadoc)
	 * @see com.peltenex.AV#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.av_viewer);

		progress = DFProgress.newInstance();

		mjpegNotifyer = (ImageView) findViewById(R.id.mjpegNotifyer);
		mjpegViewer = (MJPEGViewer) findViewById(R.id.mjpegViewer);

		controllerLayer = findViewById(R.id.controllerLayer);

		// Before Honeycomb the bar gets a background drawable at alpha 128 of 255, about half
		// opacity; newer versions keep the layout's look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			controlbar = (ImageView) findViewById(R.id.conrtolbar);
			Drawable controlbarBackground = getResources().getDrawable(R.drawable.controlbar_bg);
			controlbarBackground.setAlpha(128);
			controlbar.setBackgroundDrawable(controlbarBackground);
		}
		recodingIndication = (ImageView) findViewById(R.id.recodingIndication);
		controllerSwitcher = (ViewSwitcher) findViewById(R.id.controllerSwitcher);

		btnBack = (ImageButton) findViewById(R.id.back);
		btnAction = (ImageButton) findViewById(R.id.action);
		btnChange = (ImageButton) findViewById(R.id.modeChange);
		
		modes = (RadioGroup) findViewById(R.id.modes);
		// The listener is attached before any settings exist. It only reads remoteSettings when
		// the checked button changes.
		modes.setOnCheckedChangeListener(modeCheckedListener);

		// Called on the main thread in onCreate, before any callback can post to UIHandler.
		UIHandler.initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are registered on every resume because the Requester is shared and onStop
		// calls exit on it.
		requester = Requester.getInstance();
		requester.setNotificationListener(notificationListener);
		requester.setConnectStatusListener(connectStatusListener);
		
		// Cleared before startSession so the config reply of this session can start polling.
		stopped = false;
		startSession();
	}

	@Override
	protected void onStop() {
		Logger.s(">>> onStop");
		// Hides the progress dialog with state loss allowed, since the activity may already have
		// saved its state.
		if (progress != null && progress.isVisible()) {
			progress.hideAllowingStateLoss();
		}
		
		// Holds the same monitor as the synchronized startNetworkNotifier. Either the timer
		// already exists and is cancelled here, or it is asked for later and sees stopped set to
		// true.
		synchronized (this) {
			stopped = true;
			if (networkNotifier != null) {
				networkNotifier.cancel();
				networkNotifier = null;
			}
		}

		requester.exit();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.s(">>> App exit!");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only the start of a gesture is checked. A touch outside the controller's visible
		// rectangle flips it: if it is shown (enabled), it slides down, otherwise it slides up.
		// The event is then passed on as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Rect r = new Rect();
			controllerLayer.getGlobalVisibleRect(r);
			if (!r.contains((int) event.getX(), (int) event.getY())) {
				// The enabled flag is set by the animations' start listeners, so it marks which
				// slide ran last, not whether the view accepts input.
				controllerLayer.startAnimation(controllerLayer.isEnabled() ? getControllerDownAnimation()
						: getControllerUpAnimation());
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * クリックイベント
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		// Tied to the buttons by id. R.id.close returns from the mode switcher to the controller.
		switch (v.getId()) {
		//戻る
		case R.id.back:
			onBackPressed();
			break;
		//アクションボタン
		case R.id.action:
			doAction();
			break;
		//モード切替
		case R.id.modeChange:
			showModeSwitcher();
			break;
		case R.id.close:
			showController();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while a video is recording or a photo is being taken. This also covers
		// the onBackPressed posted by handleErrors.
		if (!(actionState == ActionState.VIDEO_REC || actionState == ActionState.PHOTO_REC)) {
			super.onBackPressed();
		}
	}

	/**
	 * セッションを開始する
	 */
	private void startSession() {
		// The progress dialog stays up until the config reply is applied on the UI thread. If a
		// step fails, only the paths that reach handleErrors or makeConfig change the screen.
		progress.showAllowingStateLoss(getSupportFragmentManager());
		
		//連番値の初期化
		requester.req(Request.JSON_START_SESSION, new Request.ResponseListener() {
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The first element of the reply's param array seeds the request token. A
					// parse failure is only printed, and the chain goes on with the token
					// unchanged.
					Request.initToken(response.getJSONArray(Request.JSON_KEY_PARAM).getInt(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Each request is sent only from the success callback of the one before it, so the
				// camera sees the steps strictly in order. The stop, set, start cycle runs three
				// times: dual streams on, then MJPEG streaming, then dual streams on again, before
				// the config file is made.
				requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
					@Override
					public void onSuccess(JSONObject response) {
						requester.req(Request.JSON_SET_SETTING_TYPE_DUAL_STREAMS_ON, new Request.ResponseListener() {
							@Override
							public void onSuccess(JSONObject response) {
								requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
									@Override
									public void onSuccess(JSONObject response) {
										requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
											@Override
											public void onSuccess(JSONObject response) {
												requester.req(Request.JSON_SET_SETTING_TYPE_STREAMING_TYPE_MJPEG, new Request.ResponseListener() {
													@Override
													public void onSuccess(JSONObject response) {
														requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
															@Override
															public void onSuccess(JSONObject response) {
																requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
																	@Override
																	public void onSuccess(JSONObject response) {
																		requester.req(Request.JSON_SET_SETTING_TYPE_DUAL_STREAMS_ON, new Request.ResponseListener() {
																			@Override
																			public void onSuccess(JSONObject response) {
																				requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
																					@Override
																					public void onSuccess(JSONObject response) {
																						requester.req(Request.JSON_MAKE_CONFIG,
																								new Request.ResponseListener() {
																									@Override
																									public void onSuccess(
																											JSONObject response) {
																										(new AsyncHttpClient())
																												.get(Request.URL_CONFIG,
																														new JsonHttpResponseHandler() {
																															@Override
																															public void onSuccess(JSONObject jsonObject) {
																																// Gson maps the config JSON onto RemoteSettings, and
																																// the callback's own fields are then read from it.
																																remoteSettings = new Gson()
																																		.fromJson(
																																				jsonObject
																																						.toString(),
																																				RemoteSettings.class);
																																Logger.s(remoteSettings
																																		.toString());
																																UIHandler.post(new UIHandler.Message() {
																																	public void execute() {
																																		int mode = remoteSettings
																																				.getCurrent_mode();
																																		// setMode sets an ENABLE state, and setActionState
																																		// below overrides it with the DISABLE state of the
																																		// same mode when sdUseable is false. For example,
																																		// photo mode with an unusable card ends at
																																		// PHOTO_DISABLE, level 5.
																																		setMode(mode);
																																		((RadioButton) modes
																																				.getChildAt(mode))
																																				.setChecked(true);
																																		// The layer is made visible and slid up from below,
																																		// and that animation's start listener marks it as
																																		// enabled for dispatchTouchEvent.
																																		controllerLayer
																																				.setVisibility(View.VISIBLE);
																																		controllerLayer
																																				.startAnimation(getControllerUpAnimation());
																																		setActionState(remoteSettings
																																				.sdUseable() ? (mode == Request.MODE_VIDEO ? ActionState.VIDEO_ENABLE
																																				: ActionState.PHOTO_ENABLE)
																																				: (mode == Request.MODE_VIDEO ? ActionState.VIDEO_DISABLE
																																						: ActionState.PHOTO_DISABLE));
																																		progress.hideAllowingStateLoss();
																																	}
																																});
																																// Polling starts with no delay and repeats every
																																// INTERVAL_NETWORK_NOTIFY, which is 5000 ms. onStop
																																// cancels the timer, a reply that comes after onStop
																																// starts none, and the next onResume builds a new one
																																// through a fresh session.
																																startNetworkNotifier();
																															}
																														});
																									}

																									@Override
																									public void onFailure(
																											int responseCode) {
																									}
																								});
																					}

																					@Override
																					public void onFailure(int responseCode) {
																						handleErrors(responseCode);
																					}
																				});
																			}

																			@Override
																			public void onFailure(int responseCode) {
																				// When a setting step is rejected with
																				// ERR_INVALID_OPERATION, the remaining encoder steps
																				// are skipped and the chain goes straight to making
																				// and fetching the config.
																				if (responseCode == Request.ERR_INVALID_OPERATION) {
																					makeConfig();
																				} else {
																					handleErrors(responseCode);
																				}
																			}
																		});
																	}

																	@Override
																	public void onFailure(int responseCode) {
																		handleErrors(responseCode);
																	}
																});
															}

															@Override
															public void onFailure(int responseCode) {
																handleErrors(responseCode);
															}
														});
													}

													@Override
													public void onFailure(int responseCode) {
														if (responseCode == Request.ERR_INVALID_OPERATION) {
															makeConfig();
														} else {
															handleErrors(responseCode);
														}
													}
												});
											}

											@Override
											public void onFailure(int responseCode) {
												handleErrors(responseCode);
											}
										});
									}

									@Override
									public void onFailure(int responseCode) {
										handleErrors(responseCode);
									}
								});
							}

							@Override
							public void onFailure(int responseCode) {
								if (responseCode == Request.ERR_INVALID_OPERATION) {
									makeConfig();
								} else {
									handleErrors(responseCode);
								}
							}
						});
					}

					@Override
					public void onFailure(int responseCode) {
						handleErrors(responseCode);
					}
				});
				
			}
			
			@Override
			public void onFailure(int responseCode) {
				handleErrors(responseCode);
			}
		});
	}

	/**
	 * Does the same as the end of startSession's chain: make the config, fetch it, apply it on the
	 * UI thread and start polling. It is used when a setting step is rejected as an invalid
	 * operation.
	 */
	private void makeConfig() {
		requester.req(Request.JSON_MAKE_CONFIG, new Request.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				(new AsyncHttpClient()).get(Request.URL_CONFIG, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						remoteSettings = new Gson().fromJson(jsonObject.toString(), RemoteSettings.class);
						Logger.s(remoteSettings.toString());

						UIHandler.post(new UIHandler.Message() {
							public void execute() {
								int mode = remoteSettings.getCurrent_mode();
								setMode(mode);
								((RadioButton) modes.getChildAt(mode)).setChecked(true);
								controllerLayer.setVisibility(View.VISIBLE);
								controllerLayer.startAnimation(getControllerUpAnimation());
								setActionState(remoteSettings.sdUseable() ? (mode == Request.MODE_VIDEO ? ActionState.VIDEO_ENABLE
										: ActionState.PHOTO_ENABLE) : (mode == Request.MODE_VIDEO ? ActionState.VIDEO_DISABLE
										: ActionState.PHOTO_DISABLE));
								progress.hideAllowingStateLoss();
							}
						});
						
						startNetworkNotifier();
					}
				});
			}
			@Override
			public void onFailure(int responseCode) {
			}
		});
	}
	
	/**
	 * Runs the same nine-step stop, set, start sequence as startSession, but needs no config. When
	 * the last start succeeds, setMode applies the new mode on the UI thread and the progress
	 * dialog is hidden.
	 */
	private void changeMode(final int mode) {

		progress.showAllowingStateLoss(getSupportFragmentManager());

		requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				requester.req(Request.JSON_SET_SETTING_TYPE_DUAL_STREAMS_ON, new Request.ResponseListener() {
					@Override
					public void onSuccess(JSONObject response) {
						requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
							@Override
							public void onSuccess(JSONObject response) {
								requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
									@Override
									public void onSuccess(JSONObject response) {
										requester.req(Request.JSON_SET_SETTING_TYPE_STREAMING_TYPE_MJPEG, new Request.ResponseListener() {
											@Override
											public void onSuccess(JSONObject response) {
												requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
													@Override
													public void onSuccess(JSONObject response) {
														requester.req(Request.JSON_STOP_ENCODE, new Request.ResponseListener() {
															@Override
															public void onSuccess(JSONObject response) {
																requester.req(Request.JSON_SET_SETTING_TYPE_DUAL_STREAMS_ON, new Request.ResponseListener() {
																	@Override
																	public void onSuccess(JSONObject response) {
																		requester.req(Request.JSON_START_ENCODE, new Request.ResponseListener() {
																			@Override
																			public void onSuccess(JSONObject response) {
																				UIHandler.post(new UIHandler.Message() {
																					@Override
																					public void execute() {
																						setMode(mode);
																						progress.hideAllowingStateLoss();
																					}
																				});
																			}
																			@Override
																			public void onFailure(int responseCode) {
																				handleErrors(responseCode);
																				UIHandler.post(new UIHandler.Message() {
																					@Override
																					public void execute() {
																					}
																				});
																			}
																		});
																	}

																	@Override
																	public void onFailure(int responseCode) {
																		// As in startSession, a rejected setting step ends
																		// the chain early, and the mode is applied at once
																		// without the remaining encoder steps.
																		if (responseCode == Request.ERR_INVALID_OPERATION) {
																			UIHandler.post(new UIHandler.Message() {
																				@Override
																				public void execute() {
																					setMode(mode);
																					progress.hideAllowingStateLoss();
																				}
																			});
																		} else {
																			handleErrors(responseCode);
																		}
																	}
																});
															}

															@Override
															public void onFailure(int responseCode) {
																handleErrors(responseCode);
															}
														});
													}

													@Override
													public void onFailure(int responseCode) {
														handleErrors(responseCode);
													}
												});
											}

											@Override
											public void onFailure(int responseCode) {
												if (responseCode == Request.ERR_INVALID_OPERATION) {
													UIHandler.post(new UIHandler.Message() {
														public void execute() {
															setMode(mode);
															progress.hideAllowingStateLoss();
														}
													});
												} else {
													handleErrors(responseCode);
												}
											}
										});
									}

									@Override
									public void onFailure(int responseCode) {
										handleErrors(responseCode);
									}
								});
							}

							@Override
							public void onFailure(int responseCode) {
								handleErrors(responseCode);
							}
						});
					}

					@Override
					public void onFailure(int responseCode) {
						if (responseCode == Request.ERR_INVALID_OPERATION) {
							UIHandler.post(new UIHandler.Message() {
								public void execute() {
									setMode(mode);
									progress.hideAllowingStateLoss();
								}
							});
						} else {
							handleErrors(responseCode);
						}
					}
				});
			}

			@Override
			public void onFailure(int responseCode) {
				handleErrors(responseCode);
			}
		});
	}

	/**
	 * Starts polling the camera, unless onStop came first; both config callbacks end here.
	 */
	private synchronized void startNetworkNotifier() {
		// scheduleAtFixedRate with delay 0 sends the first check at once, then one every 5000 ms
		// on the Timer's own thread.
		if (!stopped) {
			networkNotifier = new Timer();
			networkNotifier.scheduleAtFixedRate(new NetworkNotifyTask(), 0, INTERVAL_NETWORK_NOTIFY);
		}
	}

	/**
	 * Must run after remoteSettings is set. The stored mode is changed first, so that a later
	 * setChecked on the radio group sees it as unchanged.
	 */
	private void setMode(int mode) {
		remoteSettings.setCurrent_mode(mode);
		setActionState(mode == Request.MODE_VIDEO ? ActionState.VIDEO_ENABLE : ActionState.PHOTO_ENABLE);
		// If the mode can't be streamed, the notifier shows the not-supported image and the viewer
		// is hidden. Resource 0 clears the image when streaming works.
		boolean streamable = remoteSettings.streamable(mode);
		mjpegNotifyer.setBackgroundResource(streamable ? 0 : R.drawable.not_support_new);
		mjpegViewer.setVisibility(streamable ? View.VISIBLE : View.INVISIBLE);
	}

	private void setActionState(final ActionState state) {
		// The field is set right away on the calling thread, while the view changes may be posted,
		// so the state can be newer than what the screen shows.
		actionState = state;
		switch (state) {
		case VIDEO_ENABLE:
			// The thread is identified by its name "main". On any other thread the view updates
			// are posted through UIHandler, and on main they run at once.
			if (!TextUtils.equals(Thread.currentThread().getName(), "main")) {
				UIHandler.post(new UIHandler.Message() {
					public void execute() {
						recodingIndication.setVisibility(View.INVISIBLE);
						btnBack.setEnabled(true);
						btnChange.setEnabled(true);
					}
				});
			} else {
				recodingIndication.setVisibility(View.INVISIBLE);
				btnBack.setEnabled(true);
				btnChange.setEnabled(true);
			}
			break;
		case VIDEO_REC:
			if (!TextUtils.equals(Thread.currentThread().getName(), "main")) {
				UIHandler.post(new UIHandler.Message() {
					public void execute() {
						recodingIndication.setVisibility(View.VISIBLE);
						btnBack.setEnabled(false);
						btnChange.setEnabled(false);
					}
				});
			} else {
				recodingIndication.setVisibility(View.VISIBLE);
				btnBack.setEnabled(false);
				btnChange.setEnabled(false);
			}
			break;
		case PHOTO_ENABLE:
			if (!TextUtils.equals(Thread.currentThread().getName(), "main")) {
				UIHandler.post(new UIHandler.Message() {
					public void execute() {
						btnBack.setEnabled(true);
						btnChange.setEnabled(true);
					}
				});
			} else {
				btnBack.setEnabled(true);
				btnChange.setEnabled(true);
			}
			break;
		case PHOTO_REC:
			if (!TextUtils.equals(Thread.currentThread().getName(), "main")) {
				UIHandler.post(new UIHandler.Message() {
					public void execute() {
						btnBack.setEnabled(false);
						btnChange.setEnabled(false);
					}
				});
			} else {
				btnBack.setEnabled(false);
				btnChange.setEnabled(false);
			}
			break;
		// The DISABLE states leave the back and mode buttons as they were and change only the
		// action button's level below.
		default:
			break;
		}
		if (!TextUtils.equals(Thread.currentThread().getName(), "main")) {
			UIHandler.post(new UIHandler.Message() {
				public void execute() {
					btnAction.getBackground().setLevel(state.ordinal());
				}
			});
		} else {
			// The level picks the button's image from the ordinal. For example, VIDEO_REC gives
			// level 1 and PHOTO_ENABLE gives level 3.
			btnAction.getBackground().setLevel(state.ordinal());
		}
	}

	private void doAction() {
		// The action depends on the current state. The DISABLE states do nothing.
		switch (actionState) {
		case VIDEO_ENABLE:
			requester.req(Request.JSON_START_RECORD, new Request.ResponseListener() {
				@Override
				public void onSuccess(JSONObject response) {
					// The state changes to recording only after the camera confirms, so a second
					// tap before the reply sends another start request.
					setActionState(ActionState.VIDEO_REC);
				}
				@Override
				public void onFailure(int responseCode) {
					setActionState(ActionState.VIDEO_ENABLE);
					handleErrors(responseCode);
				}
			});
			break;
		case VIDEO_REC:
			requester.req(Request.JSON_STOP_RECORD, new Request.ResponseListener() {
				@Override
				public void onSuccess(JSONObject response) {
					setActionState(ActionState.VIDEO_ENABLE);
				}
				@Override
				public void onFailure(int responseCode) {
					handleErrors(responseCode);
				}
			});
			break;
		case PHOTO_ENABLE:
			// For photos the state changes before the request, so back and mode change are blocked
			// while the shutter command is out.
			setActionState(ActionState.PHOTO_REC);
			requester.req(Request.JSON_START_SHUTTER, new Request.ResponseListener() {
				@Override
				public void onSuccess(JSONObject response) {
					// With timelapse or self-timer on, the state stays at PHOTO_REC after the
					// reply. For self-timer, a later NOTI_NORMAL notification moves it back.
					if(!remoteSettings.isOptTimelapse() && !remoteSettings.isOptSelfTimer()){
						setActionState(ActionState.PHOTO_ENABLE);
					}
				}
				@Override
				public void onFailure(int responseCode) {
					setActionState(ActionState.PHOTO_ENABLE);
					handleErrors(responseCode);
				}
			});
			break;
		case PHOTO_REC:
			// バーストモード以外では撮影コマンドを再送信する
			if (!remoteSettings.isOptBurst()) {
				requester.req(Request.JSON_START_SHUTTER, new Request.ResponseListener() {
					@Override
					public void onSuccess(JSONObject response) {
						setActionState(ActionState.PHOTO_ENABLE);
					}
					@Override
					public void onFailure(int responseCode) {
					}
				});
			}
		default:
			break;
		}
	}

	/**
	 * コントローラ開始
	 */
	private void showController() {
		// The switcher holds two children, the controller and the mode switcher. showPrevious
		// brings back the controller with a slide to the right, and showModeSwitcher does the
		// opposite.
		controllerSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in));
		controllerSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out));
		controllerSwitcher.showPrevious();
	}

	/**
	 * モード切替え表示切り替え
	 */
	private void showModeSwitcher() {
		controllerSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in));
		controllerSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out));
		controllerSwitcher.showNext();
	}

	/**
	 * エラーハンドリング
	 * @param responseCode レスポンスコード
	 */
	private void handleErrors(final int responseCode) {
		// Only the codes listed here cause a reaction. Any other code is ignored, and the caller's
		// own state handling is all that runs.
		switch (responseCode) {
		case NOTIFY_SD_CANNOT_USE:
		case NOTIFY_SD_CANNOT_REC:
		case NOTIFY_SD_FULL:
			UIHandler.post(new UIHandler.Message() {
				public void execute() {
					setActionState(remoteSettings.getCurrent_mode() == Request.MODE_VIDEO ? ActionState.VIDEO_DISABLE
							: ActionState.PHOTO_DISABLE);
				}
			});
			break;
		case Request.ERR_SYSTEM_BUSY:
			// A busy camera closes the screen and reports RESULT_OK to the activity that started
			// it.
			setResult(RESULT_OK);
			finish();
			break;
		case Request.ERR_OPERATION_MISMATCH:
		case Request.ERR_INVALID_OPTION_VALUE:
		case Request.ERR_CONFIG_NOT_EXIST:
			UIHandler.post(new UIHandler.Message() {
				public void execute() {
					// Posted to the UI thread. While recording, onBackPressed ignores it, so the
					// screen stays open.
					onBackPressed();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected WiFiMonitor getWifiMonitor() {
		// Built lazily and kept in the field inherited from AV. Its listener only logs each WiFi
		// or network status and changes no state.
		if (wiFiMonitor == null) {
			wiFiMonitor = new WiFiMonitor(getApplicationContext());
			wiFiMonitor.setOnChangeNetworkStatusListener(new WiFiMonitor.OnChangeNetworkStatusListener() {
				@Override
				public void onChanged(int networkStatus) {
					switch (networkStatus) {
						case WiFiMonitor.WIFI_STATE_DISABLED:
							Logger.s(">>> WIFI_STATE_DISABLED!");
							break;
						case WiFiMonitor.WIFI_STATE_DISABLING:
							Logger.s(">>> WIFI_STATE_DISABLING!");
							break;
						case WiFiMonitor.WIFI_STATE_ENABLED:
							Logger.s(">>> WIFI_STATE_ENABLED!");
							break;
						case WiFiMonitor.WIFI_STATE_ENABLING:
							Logger.s(">>> WIFI_STATE_ENABLING!");
							break;
						case WiFiMonitor.WIFI_STATE_UNKNOWN:
							Logger.s(">>> WIFI_STATE_UNKNOWN!");
							break;
						case WiFiMonitor.NETWORK_STATE_CONNECTED:
							Logger.s(">>> NETWORK_STATE_CONNECTED!");
							break;
						case WiFiMonitor.NETWORK_STATE_CONNECTING:
							Logger.s(">>> NETWORK_STATE_CONNECTING!");
							break;
						case WiFiMonitor.NETWORK_STATE_DISCONNECTED:
							Logger.s(">>> NETWORK_STATE_DISCONNECTED!");
							break;
						case WiFiMonitor.NETWORK_STATE_DISCONNECTING:
							Logger.s(">>> NETWORK_STATE_DISCONNECTING!");
							break;
						case WiFiMonitor.NETWORK_STATE_SUSPENDED:
							Logger.s(">>> NETWORK_STATE_SUSPENDED!");
							break;
						case WiFiMonitor.NETWORK_STATE_UNKNOWN:
							Logger.s(">>> NETWORK_STATE_UNKNOWN!");
							break;
					}
				}
			});
		}
		return wiFiMonitor;
	}

	/**
	 * Both animations are built once, on first use, so their distance is the switcher's height at
	 * that moment and does not follow later layout changes.
	 */
	private TranslateAnimation controllerUpAnimation;
	private TranslateAnimation controllerDownAnimation;

	private TranslateAnimation getControllerUpAnimation() {
		if (controllerUpAnimation == null) {
			Rect controllerFrame = new Rect();
			controllerSwitcher.getGlobalVisibleRect(controllerFrame);

			// Slides the layer from its own visible height below its place back to its place. For
			// example, a switcher spanning y 1000 to 1120 starts 120 px lower and ends at 0 over
			// 400 ms.
			controllerUpAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
					TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, controllerFrame.bottom
							- controllerFrame.top, TranslateAnimation.ABSOLUTE, 0.0f);
			controllerUpAnimation.setFillEnabled(true);
			// fillAfter keeps the final position after the animation ends, so the layer stays
			// hidden after sliding down.
			controllerUpAnimation.setFillAfter(true);
			controllerUpAnimation.setInterpolator(getApplicationContext(), android.R.anim.decelerate_interpolator);
			controllerUpAnimation.setDuration(400L);
			controllerUpAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The enabled flag is set when the slide starts, not when it ends. A touch
					// during the 400 ms already sees the new value.
					controllerLayer.setEnabled(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		return controllerUpAnimation;
	}

	private TranslateAnimation getControllerDownAnimation() {
		if (controllerDownAnimation == null) {
			Rect controllerFrame = new Rect();
			controllerSwitcher.getGlobalVisibleRect(controllerFrame);

			// The reverse of the up animation: it moves from 0 to the measured height, with an
			// accelerating interpolator.
			controllerDownAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f,
					TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
					TranslateAnimation.ABSOLUTE, controllerFrame.bottom - controllerFrame.top);
			controllerDownAnimation.setFillEnabled(true);
			controllerDownAnimation.setFillAfter(true);
			controllerDownAnimation.setInterpolator(getApplicationContext(), android.R.anim.accelerate_interpolator);
			controllerDownAnimation.setDuration(400L);
			controllerDownAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					controllerLayer.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		return controllerDownAnimation;
	}

	/**
	 * Each run sends a keep-alive check and ignores the reply, whether it succeeds or fails.
	 * Disconnects are handled only through connectStatusListener.
	 */
	private class NetworkNotifyTask extends TimerTask {

		@Override
		public void run() {
			requester.req(Request.JSON_CHECK_DEVICE_ALIVE, new Request.ResponseListener() {
				@Override
				public void onSuccess(JSONObject response) {
				}
				@Override
				public void onFailure(int responseCode) {
				}
			});
		}
	}
}
