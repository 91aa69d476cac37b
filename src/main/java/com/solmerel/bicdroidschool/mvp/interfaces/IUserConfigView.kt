/*
 * Marker view contract that adds nothing beyond the base activity and context.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

interface IUserConfigView : IBaseView
