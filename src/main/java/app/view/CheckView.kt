/*
 * View contract that adds no methods to BoostView.
 */
package app.view

import app.base.BoostView

interface CheckView : BoostView
