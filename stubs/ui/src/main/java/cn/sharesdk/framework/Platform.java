// Stand-in for ShareSDK's Platform: a parameter type of PlatformActionListener only.
package cn.sharesdk.framework;

public abstract class Platform {
}
