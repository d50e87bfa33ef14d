/*
 * Supplies the three tab fragments to a ViewPager and keeps the instances it actually shows, so
 * callers can reach the Documentos and Clave fragments. getItem builds a fragment only when the
 * manager has none for that position. instantiateItem records whichever fragment is used.
 */
package bo.gob.adsib.fido_android.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import bo.gob.adsib.fido_android.fragments.ClaveFragment;
import bo.gob.adsib.fido_android.fragments.ConfiguracionFragment;
import bo.gob.adsib.fido_android.fragments.DocumentoFragment;

/**
 * The pages of MainActivity's tabs: Documentos, Configuración and Clave. The getters give the
 * instances the pager shows, also after the fragment manager restored them.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final int numTabs;
    /**
     * Indexed by position, so numTabs must not exceed 3. An entry stays null until its page is
     * instantiated.
     */
    private final Fragment[] fragments = new Fragment[3];

    public TabPagerAdapter(FragmentManager fm, int numTabs) {
        // Only the visible page is resumed; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numTabs = numTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new DocumentoFragment();
            case 1:
                return new ConfiguracionFragment();
            default:
                return new ClaveFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a restore, super returns the fragment the manager brought back instead of calling
        // getItem, which is why the array is filled here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return numTabs;
    }

    public Fragment getDocumentoFragment() {
        return fragments[0];
    }

    public Fragment getClaveFragment() {
        return fragments[2];
    }
}
