package glass;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * 状态机
 */
public class TaskStateMachine {
    SparseArray<SparseIntArray> rules;
    int state;

    /**
     * 添加一个状态迁移条件
     * @param fromState 来源状态
     * @param action 转移时的动作
     * @param toState 目标状态
     */
    public void addRule(int fromState, int action, int toState) {
        if (rules == null) {
            rules = new SparseArray<>();
        }
        SparseIntArray subRule;
        if (rules.indexOfKey(fromState) < 0) {
            subRule = new SparseIntArray();
            rules.put(fromState, subRule);
        } else {
            subRule = rules.get(fromState);
        }
        subRule.put(action, toState);
    }

    /**
     * 获取是否包含指定状态和动作的规则
     * @param fromState 来源状态
     * @param action 动作
     * @return true表示包含指定规则
     */
    public boolean hasRule(int fromState, int action) {
        return rules != null && rules.indexOfKey(fromState) >=0 && rules.get(fromState).indexOfKey(action) >= 0;
    }

    /**
     * 执行状态转移函数
     * @param action 状态转移动作
     */
    public void transition(int action) {
        if (!hasRule(state, action)) {
            GlassLog.warnFormat("TaskStateMachine", "state: %d don't contain rule for action: %d", state, action);
            return;
        }
        state = rules.get(state).get(action);
    }

    /**
     * 获取当前状态
     * @return 当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * 设置初始状态
     * @param state 初始状态
     */
    public void setState(int state) {
        this.state = state;
    }
}
