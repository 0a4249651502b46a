/*
 * Abstract logic operator built from two expressions, both passed unchanged to LogicOp.
 */
package com.elvovia.noah.entities.find.expression;

public abstract class AndOp extends LogicOp 
{
    public AndOp(Expression expression1, Expression expression2)
    {
        super(expression1, expression2);
    }
}
