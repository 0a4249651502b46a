package com.elvovia.noah.entities.find.expression;

/**
 * Abstract: a logical operation over two operand expressions.
 */
public abstract class LogicOp implements Expression
{
    protected Expression left, right;

    public LogicOp(Expression left, Expression right)
    {
        this.left = left;
        this.right = right;
    }
}
