package com.solmerel.bicdroidschool.utils

/**
 * 渠道配置
 */
object FlavoursConfig {

    /**
     * 是否有登录页面。系统属性 bicdroidschool.loginPage，默认 true（本构建有登录页）
     */
    @JvmStatic
    fun haveLoginPage(): Boolean = System.getProperty("bicdroidschool.loginPage", "true").toBoolean()
}
