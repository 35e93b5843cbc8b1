package J2ME;

import unnamed.AnimatedSprite;

/**
 * 游戏对象基类
 */
public abstract class GameObject
{

    // 游戏对象属性
    public int x, y;                 // 游戏对象坐标
    public int maxHealth;                // 最大生命值
    public int health;                   // 当前生命值
    public int speed;                    // 朝向，取值 2 或 3
    public AnimatedSprite camera;         // 主精灵
    public AnimatedSprite sprite;       // 精灵图像
    public int state;                    // 为 0 时精灵跟随偏移
    public int direction;            // 当前行为状态
    public int side;
    public int stateFrame;

    public int stateTimer;
    public int bounceCount;
    public int animTimer;


    public GameObject() {
        speed = 2;
    }

    public final void offset(int xOffset, int yOffset) { //设置坐标位置
        if (state == 0) {
            camera.setPosition(x - xOffset, y - yOffset);
        }
    }
}
