/*
 * Shows a splash image that fades in over 1.5 seconds and back out over the next 1.5, then opens
 * MainActivity and closes itself. All of the flow lives in onCreate: an animation set is built, a
 * listener prepares and fires the navigation, and attaching the set to the image starts it.
 */
package bo.gob.adsib.fido_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AnimationSet set = new AnimationSet( true );

        Animation animation = new AlphaAnimation( 0.0f, 1.0f );
        animation.setInterpolator( new DecelerateInterpolator() );
        animation.setDuration( 1500 );
        set.addAnimation( animation );

        animation = new AlphaAnimation( 1.0f, 0.0f );
        animation.setInterpolator( new AccelerateInterpolator() );
        // The fade-out waits for the fade-in to finish, so the image fades in from 0 to 1500 ms
        // and out from 1500 to 3000 ms.
        animation.setStartOffset( 1500 );
        animation.setDuration( 1500 );
        // Keeps the image at alpha 0 after the set ends, so it does not flash back before it is
        // hidden.
        animation.setFillAfter( true );
        set.addAnimation( animation );

        final ImageView fadeImageView = findViewById(R.id.fadeImageView);
        set.setAnimationListener( new Animation.AnimationListener() {
            private Intent intent;

            @Override
            public void onAnimationStart(Animation animation) {
                intent = new Intent( SplashActivity.this, MainActivity.class );
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeImageView.setVisibility( View.GONE );
                startActivity( intent );
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        } );

        fadeImageView.setAnimation( set );
    }
}
