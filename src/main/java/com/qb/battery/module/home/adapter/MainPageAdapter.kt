/*
 * Serves a fixed, caller-supplied list of fragments to a FragmentPagerAdapter, so page count and
 * page order are exactly the list's size and order.
 */
package com.qb.battery.module.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainPageAdapter(fm: FragmentManager, private val fragments: List<Fragment>, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
