// Stand-in for the platform's UserPrompt2 (com.dallara.situate is not in the repository): the
// variables a trigger prompts for, with their values.
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;

public class UserPrompt2 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<UserPromptInfo> prompts = new ArrayList<UserPromptInfo>();

    public void addPrompt(UserPromptInfo p)
    {
        prompts.add(p);
    }

    public ArrayList<UserPromptInfo> getPrompts()
    {
        return prompts;
    }

    public static class UserPromptInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String var;
        private final String prompt;
        private final int type;
        private final String[] choices;
        private String value;

        public UserPromptInfo(String var, String prompt, int type, String[] choices)
        {
            this.var = var;
            this.prompt = prompt;
            this.type = type;
            this.choices = choices;
        }

        public String getVar()
        {
            return var;
        }

        public String getPrompt()
        {
            return prompt;
        }

        public int getType()
        {
            return type;
        }

        public String[] getChoices()
        {
            return choices;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public void setDefaultValue(String value)
        {
            this.value = value;
        }
    }
}
