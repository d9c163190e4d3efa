package miv.mobicamcloud.modules.capture;

import org.webrtc.EglBase;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleCallback;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;

//service for capturing
public class CaptureModule implements ModuleCallback, Module {

	/**
	 * Created on START from a null shared context; capture services build their own EGL contexts
	 * sharing this one.
	 */
	private EglBase eglBase;
	private ModuleRunner moduleHandler;

	// ModuleCallback
	@Override
	public void onMessage(String senderName, MessageType messageType, Object... values) {
		switch(messageType) {

		case START:
			eglBase = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
			synchronized(this) {
				notify();
			}
			break;

		case END:
			eglBase.release();
			break;
		}
	}

	// Module
	@Override
	public boolean open(ModuleManager moduleManager) throws InterruptedException {
		// Blocks until the START case has created eglBase and called notify, so getEglContext
		// works once open returns. The runner starts under the lock, so its notify cannot come
		// before the wait.
		synchronized (this) {
			moduleHandler = new ModuleRunner("CaptureModule", this,  true);
			wait();
		}
		return true;
	}

	@Override
	public void close() {
		moduleHandler.finish("CaptureModule");
	}

	@Override
	public String getName() {
		return "CaptureModule";
	}

	/**
	 * Fails before START has run, because eglBase is still null.
	 */
	public EglBase.Context getEglContext() {
		return eglBase.getEglBaseContext();
	}
}
