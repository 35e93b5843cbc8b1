package J2ME;

import unnamed.AnimatedSprite;

/**
 * 游戏对象基类
 */
public abstract class GameObject
{

    // 游戏对象属性
    public int posX, posY;                 // 游戏对象坐标
    public int maxHealth;                // 最大生命值
    public int health;                   // 当前生命值
    public int side;                    // 朝向，取值 2 或 3
    public AnimatedSprite sprite;         // 主精灵
    public AnimatedSprite indicator;       // 精灵图像
    public int deathState;                    // 为 0 时精灵跟随偏移
    public int state;            // 当前行为状态
    public int shownHealth;              // health shown by the bar, follows health
    public int hurtTimer;                // frames the bar's lost part has shrunk

    public int timer;                    // ticks spent in the current state
    public int stateTimer;               // ticks lying knocked down (held)
    public int animTimer;                // dying: 0, then 1 up to 250


    public GameObject() {
        side = 2;
    }

    public final void offset(int xOffset, int yOffset) { //设置坐标位置
        if (deathState == 0) {
            sprite.setPosition(posX - xOffset, posY - yOffset);
        }
    }
}
