/*
 * View contract that adds nothing to BoostView.
 */
package app.view

import app.base.BoostView

interface AppView : BoostView
