package com.gardazo.xpos;

/**
 * Constant names are used as spelled; each one marks a single reset stage.
 */
enum ResetState{
     INIT,   /** reset 还没启动 **/
     RESETING, /** reset 正在进行 **/
     RESETED, /** reset 已经启动 **/
}
