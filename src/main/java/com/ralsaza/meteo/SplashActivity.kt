package com.ralsaza.meteo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

/**
 * Стартовый экран: анимированная заставка SplashView.
 * Затем переход на MainActivity.
 */
class SplashActivity : Activity() {
    companion object {
        /**
         * 200 ms longer than SplashView's 2400 ms animation, so the bar is full before the switch.
         */
        private const val SPLASH_DURATION_MS = 2600L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(SplashView(this))

        // Posted on every creation: after a rotation the old instance is destroyed and skips it.
        Handler(Looper.getMainLooper()).postDelayed({
            // The user may have closed the splash during the delay.
            if (!isFinishing && !isDestroyed) {
                startActivity(Intent(this, MainActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        }, SPLASH_DURATION_MS)
    }
}
