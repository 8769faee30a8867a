package events;

/**
 *  事件的优先级。
 */
public enum Priority {
  // 默认优先级。
  DEFAULT,
  // 较低优先级。
  VERY_LOW,
  // 最高优先级。
  HIGHEST
}
