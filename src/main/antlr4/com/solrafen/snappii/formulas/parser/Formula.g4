// Formulas of calculated fields, show/enable formulas, tab viewing formulas and chart labels.
// FormulasEngine runs it without parse trees: every value is computed in the actions, with the
// engine's static helpers. A value is a BigDecimal, a Date, a String, a Boolean or null (empty).
grammar Formula;

@header {
import com.solrafen.snappii.formulas.FormulasEngine;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
}

@lexer::members {
    // An unknown character fails the whole formula instead of being skipped.
    @Override
    public void recover(LexerNoViableAltException e) {
        throw e;
    }
}

@parser::members {
    // Syntax errors are thrown, never repaired, so FormulasEngine can retry in LL mode and then fail.
    private static class FailingStrategy extends DefaultErrorStrategy {
        @Override
        public Token recoverInline(Parser recognizer) throws RecognitionException {
            throw new InputMismatchException(recognizer);
        }

        @Override
        public void recover(Parser recognizer, RecognitionException e) {
            throw e;
        }

        @Override
        public void sync(Parser recognizer) {
        }
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime() / 1000);
        }
        return v == null ? null : FormulasEngine.stringToDecimal((String) v);
    }

    private static Object dbl(Double d) {
        return d == null ? null : FormulasEngine.stringToDecimal(FormulasEngine.numberToString(d));
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        return v instanceof String && !FormulasEngine.isEmpty((String) v) ? FormulasEngine.stringToDate((String) v) : null;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return FormulasEngine.decimalToString((BigDecimal) v);
        } else if (v instanceof Date) {
            return FormulasEngine.dateToString((Date) v);
        }
        return v == null ? "" : v.toString();
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return v != null && "true".equalsIgnoreCase(text(v).trim());
    }

    private static boolean empty(Object v) {
        if (v instanceof Date) {
            return FormulasEngine.isEmpty((Date) v);
        } else if (v instanceof BigDecimal || v == null) {
            return FormulasEngine.isEmpty((BigDecimal) v);
        }
        return FormulasEngine.isEmpty(text(v));
    }

    private static String unquote(String literal) {
        return literal.substring(literal.indexOf('"') + 1, literal.lastIndexOf('"'));
    }

    private static Object arithmetic(Object a, Object b, String op) {
        if ("&".equals(op) || (op.equals("+") && (a instanceof String || b instanceof String))) {
            return text(a) + text(b);
        }
        if (a instanceof Date && b instanceof Date && op.equals("-")) {
            return FormulasEngine.dateDiff((Date) a, (Date) b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) {
            return null;
        }
        if (a instanceof Date && (op.equals("+") || op.equals("-"))) {
            long seconds = y.longValue() * (op.equals("+") ? 1000 : -1000);
            return new Date(((Date) a).getTime() + seconds);
        }
        switch (op.charAt(0)) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/': return FormulasEngine.divide(x, y);
            default: return FormulasEngine.mod(x, y);
        }
    }

    private static boolean compare(Object a, Object b, String op) {
        int c;
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            c = ((BigDecimal) a).compareTo((BigDecimal) b);
        } else if (a instanceof Date && b instanceof Date) {
            c = ((Date) a).compareTo((Date) b);
        } else if (op.equals("==") || op.equals("!=")) {
            return FormulasEngine.compareStrings(text(a), text(b), op);
        } else {
            c = text(a).compareTo(text(b));
        }
        if (op.equals("==")) return c == 0;
        if (op.equals("!=")) return c != 0;
        if (op.equals("<")) return c < 0;
        if (op.equals("<=")) return c <= 0;
        if (op.equals(">")) return c > 0;
        return c >= 0;
    }

    private static Object datePart(Object v, int part) {
        Date d = date(v);
        return d == null ? null : dbl(FormulasEngine.extractDatePart(d, part));
    }
}

formula returns [String result]
@init { setErrorHandler(new FailingStrategy()); }
    : e=expr EOF { $result = text($e.v); FormulasEngine.log($result); }
    ;

expr returns [Object v]
    : a=andExpr { $v = $a.v; } ( '||' b=andExpr { $v = bool($v) || bool($b.v); } )*
    ;

andExpr returns [Object v]
    : a=notExpr { $v = $a.v; } ( '&&' b=notExpr { $v = bool($v) && bool($b.v); } )*
    ;

notExpr returns [Object v]
    : '!' a=notExpr { $v = !bool($a.v); }
    | c=comparison { $v = $c.v; }
    ;

comparison returns [Object v]
    : a=additive { $v = $a.v; } ( op=('=='|'!='|'<'|'<='|'>'|'>=') b=additive { $v = compare($v, $b.v, $op.text); } )?
    ;

additive returns [Object v]
    : a=multiplicative { $v = $a.v; } ( op=('+'|'-'|'&') b=multiplicative { $v = arithmetic($v, $b.v, $op.text); } )*
    ;

multiplicative returns [Object v]
    : a=unary { $v = $a.v; } ( op=('*'|'/'|'%') b=unary { $v = arithmetic($v, $b.v, $op.text); } )*
    ;

unary returns [Object v]
    : '-' a=unary { $v = num($a.v) == null ? null : num($a.v).negate(); }
    | p=primary { $v = $p.v; }
    ;

primary returns [Object v]
    : n=NUMBER_LITERAL { $v = FormulasEngine.stringToDecimal($n.text.substring(7, $n.text.length() - 1)); }
    | d=DATE_LITERAL { $v = date(unquote($d.text)); }
    | s=STRING_LITERAL { $v = unquote($s.text); }
    | q=QUOTED { $v = unquote($q.text); }
    | f=DECIMAL { $v = new BigDecimal($f.text); }
    | '(' e=expr ')' { $v = $e.v; }
    | 'IN_TEXT' '(' e=expr ')' { $v = num($e.v) == null ? "" : FormulasEngine.decimalToString(num($e.v)); }
    | 'GET_DATE' '(' e=expr ')' { $v = FormulasEngine.formatToDate(date($e.v)); }
    | 'GET_TIME' '(' e=expr ')' { $v = FormulasEngine.formatToTime(date($e.v)); }
    | 'DATE_OPERATION' '(' e=expr ')' { $v = FormulasEngine.dateToString(date($e.v)); }
    | 'BOOLEAN_OPERATION' '(' e=expr ')' { $v = String.valueOf(bool($e.v)); }
    | 'IF' '(' c=expr ',' a=expr ',' b=expr ')' { $v = bool($c.v) ? $a.v : $b.v; }
    | 'NOW' '(' ')' { $v = new Date(); }
    | 'IS_ONLINE' '(' ')' { $v = FormulasEngine.isOnline(); }
    | 'RAND' '(' e=expr ')' { $v = dbl(FormulasEngine.rand(num($e.v).doubleValue())); }
    | 'IS_EMPTY' '(' e=expr ')' { $v = empty($e.v); }
    | 'ROUND' '(' e=expr ',' k=expr ')' { $v = FormulasEngine.round(num($e.v), text($k.v)); }
    | 'FLOOR' '(' e=expr ')' { $v = FormulasEngine.floor(num($e.v)); }
    | 'CURRENCY' '(' e=expr ')' { $v = num($e.v) == null ? "" : FormulasEngine.formatToCurrency(num($e.v)); }
    | 'DISTANCE' '(' a=expr ',' b=expr ')' { $v = dbl(FormulasEngine.getDistance(text($a.v), text($b.v))); }
    | 'DISTANCE' '(' a=expr ',' b=expr ',' c=expr ',' e=expr ')'
        { $v = dbl(FormulasEngine.getDistance(text($a.v), text($b.v), text($c.v), text($e.v))); }
    | 'IN_DAYS' '(' a=expr ',' b=expr ')' { $v = dbl(FormulasEngine.inDays(date($a.v), date($b.v))); }
    | 'DATE' '(' e=expr ')' { $v = FormulasEngine.stringToDateWithDefaultFormat(text($e.v)); }
    | 'TIME' '(' e=expr ')' { $v = FormulasEngine.stringToTimeWithDefaultFormat(text($e.v)); }
    | 'DATETIME' '(' e=expr ')' { $v = FormulasEngine.stringToDateTimeWithDefaultFormat(text($e.v)); }
    | 'YEAR' '(' e=expr ')' { $v = datePart($e.v, Calendar.YEAR); }
    | 'MONTH' '(' e=expr ')' { $v = datePart($e.v, Calendar.MONTH); }
    | 'DAY' '(' e=expr ')' { $v = datePart($e.v, Calendar.DAY_OF_MONTH); }
    | 'WEEKDAY' '(' e=expr ')' { $v = datePart($e.v, Calendar.DAY_OF_WEEK); }
    | 'HOUR' '(' e=expr ')' { $v = datePart($e.v, Calendar.HOUR_OF_DAY); }
    | 'MINUTE' '(' e=expr ')' { $v = datePart($e.v, Calendar.MINUTE); }
    | 'SUBSTRING' '(' s1=expr ',' a=expr ')' { $v = FormulasEngine.substring(text($s1.v), num($a.v).intValue()); }
    | 'SUBSTRING' '(' s1=expr ',' a=expr ',' b=expr ')'
        { $v = FormulasEngine.substring(text($s1.v), num($a.v).intValue(), num($b.v).intValue()); }
    | 'EQUALS_IGNORE_CASE' '(' a=expr ',' b=expr ')' { $v = FormulasEngine.stringEqualsIgnoreCase(text($a.v), text($b.v)); }
    ;

NUMBER_LITERAL : 'NUMBER{' QUOTED '}' ;
DATE_LITERAL : 'DATE{' QUOTED '}' ;
STRING_LITERAL : 'STRING{' QUOTED '}' ;
QUOTED : '"' ( '\\' . | ~["\\] )* '"' ;
DECIMAL : [0-9]+ ( '.' [0-9]+ )? ;
WS : [ \t\r\n]+ -> skip ;
