/*
 * Supplies the two pages of a ViewPager2 tab set, with the equipment detail tab at position 0 and
 * the specs tab at position 1. It also declares visibility callbacks a tab fragment can implement.
 */
package com.zenlatec.classes;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zenlatec.equipmenttabs.EquipmentDetailTab;
import com.zenlatec.equipmenttabs.EquipmentSpecsTab;

public class EquipmentTabPageAdapter extends FragmentStateAdapter
{
    public EquipmentTabPageAdapter(@NonNull FragmentActivity fragmentActivity)
    { super(fragmentActivity); }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        switch (position)
        {
            case 0: return new EquipmentDetailTab();
            case 1: return new EquipmentSpecsTab();
            // Any other position falls back to the detail tab.
            default: return new EquipmentDetailTab();
        }
    }

    @Override
    public int getItemCount()
    { return 2; }

    public interface EquipmentTabFragmentInterface
    {
        void onTabVisible();
        void onTabHidden();
    }
}
